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

    public static boolean isNetworkAvailable() {
        return isConnected();
    }
}
