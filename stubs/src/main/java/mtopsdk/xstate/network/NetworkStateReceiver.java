// Stand-in for the mtop SDK's connectivity receiver: keeps whether the device was connected at the
// last connectivity broadcast.
package mtopsdk.xstate.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateReceiver extends BroadcastReceiver {
    private static volatile boolean sConnected = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        sConnected = info != null && info.isConnected();
    }

    public static boolean isConnected() {
        return sConnected;
    }
}
