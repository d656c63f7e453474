/*
 * Answers connectivity questions through the system ConnectivityManager. The methods that query it
 * get the manager from connectivity, which returns null for a null context, and they treat a null
 * manager or a missing active network as not connected. isNetworkConnected can answer from a
 * one-second cache of its last result, which it keeps in volatile static fields shared across
 * threads.
 */
package com.alibaba.intl.android.network.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Connectivity of the device.
 */
public class NetworkUtil {

    /**
     * This is the -1 that getNetworkConnectType returns when no network is connected.
     */
    public static final int NETWORK_TYPE_NONE = -1;
    /**
     * Wifi and mobile take ConnectivityManager's own type values, so they compare directly with
     * getNetworkConnectType's result.
     */
    public static final int NETWORK_TYPE_WIFI = ConnectivityManager.TYPE_WIFI;
    public static final int NETWORK_TYPE_MOBILE = ConnectivityManager.TYPE_MOBILE;

    /**
     * When on, isNetworkConnected answers from its last look for up to a second.
     */
    public static volatile boolean ENABLE_STATUS_CACHE = false;

    private static final long STATUS_CACHE_MILLIS = 1000;
    private static volatile boolean sCachedConnected;
    /**
     * The value -1 means no check has been made yet, so the first call always queries the system,
     * even with the cache on.
     */
    private static volatile long sCachedAt = -1;

    public static boolean isNetworkConnected(Context context) {
        long now = SystemClock.elapsedRealtime();
        // Example with the cache on: a result stored at 5000 ms is reused at 5999 ms, but at 6000
        // ms the difference reaches 1000 and the system is asked again.
        if (ENABLE_STATUS_CACHE && sCachedAt >= 0 && now - sCachedAt < STATUS_CACHE_MILLIS) {
            return sCachedConnected;
        }
        NetworkInfo info = activeNetwork(context);
        boolean connected = info != null && info.isConnected();
        // The cached pair is refreshed even when the cache is off, so turning it on later can
        // reuse a result that is less than a second old.
        sCachedConnected = connected;
        sCachedAt = now;
        return connected;
    }

    /**
     * ConnectivityManager's type of the active network (0 mobile, 1 wifi, ...), or -1 without one.
     */
    public static int getNetworkConnectType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // An active network that is not connected gives -1, the same as no network.
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    /**
     * "wifi", "2g", "3g", "4g", "5g", "mobile" when the generation is unknown, or "none".
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        // Every connected non-wifi type is classed here by its subtype, not only cellular ones;
        // any subtype not listed gives "mobile".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            default:
                return "mobile";
        }
    }

    /**
     * True when the system has an HTTP proxy set.
     */
    public static boolean isWifiProxy(Context context) {
        // The context is not used; only the JVM's http.proxyHost property is read.
        return !TextUtils.isEmpty(System.getProperty("http.proxyHost"));
    }

    public static boolean isVPN(Context context) {
        ConnectivityManager manager = connectivity(context);
        if (manager == null || manager.getActiveNetwork() == null) {
            return false;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        // The answer is true only when the active network carries the VPN transport.
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = connectivity(context);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    private static ConnectivityManager connectivity(Context context) {
        // A null context yields a null manager, so callers give their "no network" answers instead
        // of throwing.
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
