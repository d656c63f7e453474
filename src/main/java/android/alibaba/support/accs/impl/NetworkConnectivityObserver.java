/*
 * Tells one Observer when a network becomes available, through either of two paths. One is a
 * ConnectivityManager.NetworkCallback that registerCallback registers and unregisterCallback
 * removes. The other is a BroadcastReceiver for the connectivity-change broadcast, which the
 * caller registers itself. Both paths forward only the "available" signal; losses and changes to
 * capabilities or link properties go to the superclass and nothing more. The static
 * isNetworkAvailable check combines a utility check with the active NetworkInfo, and the receiver
 * falls back to it when a broadcast carries no extras. registerCallback and unregisterCallback
 * share the networkCallback field, so a second registration is skipped until unregisterCallback
 * clears it.
 */
package android.alibaba.support.accs.impl;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Bundle;

import com.ta.utdid2.android.utils.NetworkUtils;

public class NetworkConnectivityObserver {

    public static final String LOG_TAG = "[ATMNetworkObserver";

    public static boolean debugEnabled = true;

    /**
     * Copied into the NetworkChangeCallback when registerCallback creates it, so replacing this
     * field later does not reach a callback that is already registered.
     */
    public Observer observer;

    /**
     * Holds the NetworkChangeCallback while it is registered and is null otherwise;
     * registerCallback treats a non-null value as already registered.
     */
    public Object networkCallback = null;

    public interface Observer {
        void onAvailable();
    }

    public NetworkConnectivityObserver(Observer observer) {
        this.observer = observer;
    }

    /**
     * A true result from the utility ends the check at once; any Throwable from the utility is
     * swallowed so the ConnectivityManager check still runs. For example, if the utility throws
     * and the active NetworkInfo reports isAvailable() false, the result is false. If
     * getSystemService returns null, the resulting exception is caught and control reaches the
     * final return.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }

        try {
            if (NetworkUtils.isConnected(context)) {
                return true;
            }
        } catch (Throwable ignore) {
        }

        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // With no active network the result is false rather than the fallback true.
            return activeNetworkInfo != null ? activeNetworkInfo.isAvailable() : false;
        } catch (Exception e) {
        }

        // Assume the network is reachable when the state cannot be read
        return true;
    }

    /**
     * Needs API 21 for NetworkCallback; only onAvailable does anything beyond calling the
     * superclass.
     */
    @TargetApi(21)
    public static class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
        public Observer observer;

        public NetworkChangeCallback(Observer observer) {
            this.observer = observer;
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);

            // The observer is null when the outer observer was null at registration; availability
            // events are then dropped.
            if (observer != null) {
                observer.onAvailable();
            }
        }

        /**
         * This override and the ones after it only call the superclass, so nothing is reported to
         * the observer for these events.
         */
        @Override
        public void onLosing(Network network, int maxMsToLive) {
            super.onLosing(network, maxMsToLive);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
        }
    }

    /**
     * Only CONNECTIVITY_ACTION intents are handled; the caller must register this receiver with a
     * matching filter, because this class never registers it.
     */
    public static class NetworkBroadcastReceiver extends BroadcastReceiver {
        public final Observer observer;

        public NetworkBroadcastReceiver(Observer observer) {
            this.observer = observer;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || observer == null) {
                return;
            }

            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                try {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        // The "networkInfo" extra is the broadcast's NetworkInfo; only the
                        // CONNECTED state triggers the observer, so CONNECTING or DISCONNECTED
                        // produce no call.
                        NetworkInfo networkInfo = (NetworkInfo) bundle.get("networkInfo");
                        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                            observer.onAvailable();
                        }
                    } else if (isNetworkAvailable(context)) {
                        observer.onAvailable();
                    }
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /**
     * Returns early when a callback is already held or the context is null. An unmodified
     * NetworkRequest.Builder is used, so the request has only the builder's defaults. If the
     * manager is null, nothing is registered and the field stays null, so a later call can try
     * again.
     */
    public final void registerCallback(Context context) {
        if (networkCallback != null || context == null) {
            return;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            networkCallback = new NetworkChangeCallback(observer);
            connectivityManager.registerNetworkCallback(builder.build(), (NetworkChangeCallback) networkCallback);
        }
    }

    /**
     * The field is cleared only after a successful unregister call. If the manager cannot be
     * obtained, the callback stays recorded, so a later call can still remove it.
     */
    public final void unregisterCallback(Context context) {
        if (networkCallback == null || context == null) {
            return;
        }

        if (networkCallback instanceof NetworkChangeCallback) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback((NetworkChangeCallback) networkCallback);
                networkCallback = null;
            }
        }
    }
}
