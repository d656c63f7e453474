/*
 * Decides through ConnectivityManager's active network; a null context or a missing connectivity
 * service counts as available.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has no usable network connection.
 */
public class ConnectivityUtils {

    public static boolean isNetworkUnavailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that exists but is not yet connected, counts as unavailable.
        return info == null || !info.isConnected();
    }
}
