package com.alibaba.intl.android.network.util;

import android.util.Log;

/**
 * Logging of the network layer.
 */
public class LogUtil {

    /**
     * Each method wraps android.util.Log at the same level.
     */
    public static void d(String tag, String msg) {
        // String.valueOf passes the text "null" for a null message, never null itself.
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, String.valueOf(msg), throwable);
    }
}
