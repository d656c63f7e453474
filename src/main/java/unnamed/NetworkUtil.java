package unnamed;

import com.alibaba.android.sourcingbase.SourcingBase;

/**
 * Network state of the app's context, for callers that have no context at hand.
 */
public class NetworkUtil {

    public static boolean isConnected() {
        return com.alibaba.intl.android.network.util.NetworkUtil.isNetworkConnected(
                SourcingBase.getInstance().getApplicationContext());
    }

    /** Whether the app is online over Wi-Fi. */
    public static boolean isWifiConnected() {
        return com.alibaba.intl.android.network.util.NetworkUtil.getNetworkConnectType(
                SourcingBase.getInstance().getApplicationContext())
                == com.alibaba.intl.android.network.util.NetworkUtil.NETWORK_TYPE_WIFI;
    }

    public static boolean isNetworkAvailable() {
        return isConnected();
    }
}
