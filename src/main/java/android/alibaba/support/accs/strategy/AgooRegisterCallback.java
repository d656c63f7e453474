/*
 * Receives the outcome of Agoo registration for one Application. On failure it clears
 * AccsUserManager's deferred-bind flag and logs when debug logging is enabled. It reports the
 * error code and message only when the app was launched from its icon. On success it sets the
 * flag, removes the network observer held by AccsInitializer, and asks AccsUserManager to rebind
 * users with the stored application.
 */
package android.alibaba.support.accs.strategy;

import android.alibaba.support.accs.AccsUserManager;
import android.app.Application;

import com.alibaba.android.sourcingbase.utils.AppStartMonitor;
import com.taobao.agoo.IRegister;

import unnamed.AccsInitializer;
import unnamed.AccsLogger;
import unnamed.AgooFailureReporter;

public class AgooRegisterCallback extends IRegister {
    private final Application mApplication;

    public AgooRegisterCallback(Application application) {
        mApplication = application;
    }

    @Override
    public void onFailure(String errorCode, String errorMsg) {
        AccsUserManager.setDeferAgooBind(false);

        if (AccsLogger.isDebugEnabled()) {
            AccsLogger.log("AgooRegister.onFailure--------------->>errorCode: " + errorCode + ", errorMsg: " + errorMsg);
        }

        // Failures during launches that do not come from the icon are logged at most and are never
        // reported.
        if (AppStartMonitor.getInstance().isLaunchByIcon()) {
            AgooFailureReporter.report("agooRegisterFailure", null, errorCode, errorMsg);
        }
    }

    @Override
    public void onSuccess(String taobaoDeviceToken) {
        if (AccsLogger.isDebugEnabled()) {
            AccsLogger.log("AgooRegister.onSuccess--------------->>taobaoDeviceToken: " + taobaoDeviceToken);
        }
        // The flag is set and the network observer removed before rebindUsers runs, so the rebind
        // already sees the flag as true.
        AccsUserManager.setDeferAgooBind(true);
        AccsInitializer.unregisterNetworkObserver();
        AccsUserManager.rebindUsers(mApplication, 2);
    }
}
