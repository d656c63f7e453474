package unnamed;

import android.alibaba.support.accs.AccsUserManager;
import android.app.Application;

import com.taobao.accs.IAppReceiver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives the ACCS bindApp and bindUser results. Service ids registered through
 * AccsInterface.registerServiceId are handed to the channel as the app's services.
 */
public class AccsBindCallback implements IAppReceiver {
    public static final Map<String, String> services = new ConcurrentHashMap<>();

    private final Application mApplication;

    public AccsBindCallback(Application application) {
        mApplication = application;
    }

    public static void registerServiceId(String serviceId, String serviceKey) {
        if (serviceId != null && serviceKey != null) {
            services.put(serviceId, serviceKey);
        }
    }

    @Override
    public Map<String, String> getAllServices() {
        return services;
    }

    /**
     * On success (200) the app counts as bound, the network observer is no longer needed and the
     * pending users are bound to ACCS; a failure is reported.
     */
    @Override
    public void onBindApp(int errorCode) {
        if (AccsLogger.isDebugEnabled()) {
            AccsLogger.log("AccsBindCallback.onBindApp--------------->>errorCode: " + errorCode);
        }
        if (errorCode == 200) {
            AccsUserManager.setDeferAccsBind(true);
            AccsInitializer.unregisterNetworkObserver();
            AccsUserManager.rebindUsers(mApplication, AccsUserManager.MODE_ACCS);
        } else {
            AccsUserManager.setDeferAccsBind(false);
            AgooFailureReporter.report("accsBindAppFailure", null, String.valueOf(errorCode), null);
        }
    }

    @Override
    public void onBindUser(String userId, int errorCode) {
        if (AccsLogger.isDebugEnabled()) {
            AccsLogger.log("AccsBindCallback.onBindUser--------------->>userId: " + userId + ", errorCode: " + errorCode);
        }
        if (errorCode != 200) {
            AgooFailureReporter.report("accsBindUserFailure", userId, String.valueOf(errorCode), null);
        }
    }

    @Override
    public void onUnbindUser(int errorCode) {
        if (AccsLogger.isDebugEnabled()) {
            AccsLogger.log("AccsBindCallback.onUnbindUser--------------->>errorCode: " + errorCode);
        }
    }
}
