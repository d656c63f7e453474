// Stand-in for the network SDK's network status: answers from ConnectivityManager and tells
// listeners of each status change seen by a connectivity callback, once one is registered.
// The short method names are the SDK's own.
package anet.channel.status;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import anetwork.channel.http.NetworkSdkSetting;

import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkStatusHelper {

    public enum NetworkStatus {
        NONE, NO, G2, G3, G4, G5, WIFI;

        public boolean isWifi() {
            return this == WIFI;
        }

        public String getType() {
            return this == WIFI ? "WIFI" : this == NO || this == NONE ? "NO" : name().substring(1) + "G";
        }
    }

    public interface INetworkStatusChangeListener {
        void onNetworkStatusChanged(NetworkStatus status);
    }

    private static final CopyOnWriteArrayList<INetworkStatusChangeListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile NetworkStatus sLastStatus;
    private static volatile boolean sCallbackRegistered;

    /** Adds a listener of status changes. */
    public static void a(INetworkStatusChangeListener listener) {
        if (listener != null && !LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
        watch();
    }

    /** Removes a listener. */
    public static void w(INetworkStatusChangeListener listener) {
        LISTENERS.remove(listener);
    }

    /** Whether the device has a connected network. */
    public static boolean q() {
        return l() != NetworkStatus.NO;
    }

    /** The current status. */
    public static NetworkStatus l() {
        ConnectivityManager manager = connectivity();
        if (manager == null) {
            return NetworkStatus.NONE;
        }
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        if (capabilities == null) {
            return NetworkStatus.NO;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return NetworkStatus.WIFI;
        }
        // Any active network other than Wi-Fi or Ethernet is reported as G4 in this stub, so G2,
        // G3 and G5 are never returned; the network SDK itself tells the mobile generations apart
        // from the cellular network type.
        return NetworkStatus.G4;
    }

    private static void watch() {
        ConnectivityManager manager = connectivity();
        if (manager == null || sCallbackRegistered) {
            return;
        }
        synchronized (LISTENERS) {
            if (sCallbackRegistered) {
                return;
            }
            sCallbackRegistered = true;
            sLastStatus = l();
            manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    changed();
                }

                @Override
                public void onLost(Network network) {
                    changed();
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                    changed();
                }
            });
        }
    }

    private static void changed() {
        NetworkStatus status = l();
        if (status == sLastStatus) {
            return;
        }
        sLastStatus = status;
        for (INetworkStatusChangeListener listener : LISTENERS) {
            listener.onNetworkStatusChanged(status);
        }
    }

    private static ConnectivityManager connectivity() {
        Context context = NetworkSdkSetting.getContext();
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
