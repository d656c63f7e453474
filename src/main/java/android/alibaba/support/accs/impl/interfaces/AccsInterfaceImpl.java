/*
 * Implements the AccsInterface facade by handing each call to a helper. Initialization goes to
 * AccsInitializer, user and alias binding to AccsUserManager, and service ids to AccsBindCallback.
 * Connection state comes from AccsConnectHandler, AccsEnvConfig and ACCSClient. The Agoo alias
 * calls update AccsUserManager's pending user id list before they bind or unbind, and
 * unbindAllUser empties that list after it removes the ACCS and Agoo bindings. The static getters
 * return the shared listener lists themselves, so a change made through one caller is seen by
 * every other user.
 */
package android.alibaba.support.accs.impl.interfaces;

import android.alibaba.support.accs.AccsUserManager;
import android.app.Application;
import android.content.Context;

import com.alibaba.android.intl.accs.interfaces.AccsBusinessDataListener;
import com.alibaba.android.intl.accs.interfaces.AccsConnectInfo;
import com.alibaba.android.intl.accs.interfaces.AccsConnectListener;
import com.alibaba.android.intl.accs.interfaces.AccsInterface;
import com.alibaba.android.intl.accs.interfaces.AccsTagListener;
import com.alibaba.android.intl.accs.interfaces.OnAccsBindListener;
import com.taobao.accs.ACCSClient;

import java.util.List;

import unnamed.AccsBindCallback;
import unnamed.AccsConnectHandler;
import unnamed.AccsEnvConfig;
import unnamed.AccsInitializer;

public class AccsInterfaceImpl extends AccsInterface {

    /**
     * Has no effect; startup happens only through initialize or reinitialize.
     */
    @Override
    public void init(Application application) {
        // do nothing
    }

    @Override
    public void initialize(Application application, boolean autoConnect) {
        // Passes the application and the autoConnect flag to AccsInitializer unchanged.
        AccsInitializer.initializeWithNetworkCheck(application, autoConnect);
    }

    @Override
    public void reinitialize(Application application, boolean autoConnect) {
        AccsInitializer.reinitialize(application, autoConnect);
    }

    @Override
    public void bindAccsUser(Context context, String userId) {
        if (context == null && context != null) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                context = applicationContext;
            }
        }
        AccsUserManager.bindAccsUser(context, userId);
    }

    @Override
    public void unbindAccsUser(Context context, String userId) {
        if (context == null && context != null) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                context = applicationContext;
            }
        }
        AccsUserManager.unbindAccsUser(context, userId);
    }

    @Override
    public void unbindAllUser(Context context) {
        if (context == null && context != null) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                context = applicationContext;
            }
        }
        // First calls the single-user unbind with the "#alluser#" id, then drops every Agoo alias,
        // and finally empties the pending id list, so that list is empty once the call returns.
        AccsUserManager.unbindAccsUser(context, "#alluser#");
        AccsUserManager.unbindAllAgooAliases(context);
        AccsUserManager.clearPendingUserIds();
    }

    @Override
    public void bindAgooUser(Context context, String userId) {
        // The id is added before the alias bind, so it stays in the pending list even if
        // bindAgooAlias throws.
        AccsUserManager.addPendingUserId(userId);
        if (context == null && context != null) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                context = applicationContext;
            }
        }
        AccsUserManager.bindAgooAlias(context, userId);
    }

    @Override
    public void unbindAgooUser(Context context, String userId) {
        // Mirrors bindAgooUser: the id leaves the pending list before the alias unbind is
        // attempted.
        AccsUserManager.removePendingUserId(userId);
        if (context == null && context != null) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                context = applicationContext;
            }
        }
        AccsUserManager.unbindAgooAlias(context, userId);
    }

    @Override
    public void registerServiceId(String serviceId, String serviceKey) {
        AccsBindCallback.registerServiceId(serviceId, serviceKey);
    }

    @Override
    public AccsConnectInfo getCurrentAccsConnectInfo() {
        // Returns whatever connect info AccsConnectHandler last stored.
        return AccsConnectHandler.getLastConnectInfo();
    }

    @Override
    public boolean isDCDNEnable() {
        // True only when the current mode equals the first entry of dcdnModes; dcdnMode must be
        // non-null here, because equals is called on it.
        return AccsEnvConfig.dcdnMode.equals(AccsEnvConfig.dcdnModes[0]);
    }

    @Override
    public boolean isAccsConnected(String s) {
        // Any exception while looking up the client or querying it is reported as not connected.
        try {
            return ACCSClient.getAccsClient(s).isAccsConnected();
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean isNetworkReachable(String s) {
        try {
            // Failures are reported as unreachable, in the same way as isAccsConnected.
            return ACCSClient.getAccsClient(s).isNetworkReachable();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns the shared list, not a copy.
     */
    public static List<AccsConnectListener> getAccsConnectListeners() {
        return sAccsConnectListener;
    }

    public static List<AccsTagListener> getAccsTagListeners() {
        return sAccsTagListeners;
    }

    public static List<AccsBusinessDataListener> getAccsBusinessDataListeners() {
        return sAccsBusinessDataListener;
    }

    public static List<OnAccsBindListener> getOnAccsBindListeners() {
        return sOnAccsBindListener;
    }
}
