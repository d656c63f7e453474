package com.alibaba.intl.android.material.bar;

import android.util.Log;

/**
 * Debug switch for failures that only debug builds should surface. It is off unless the app turns
 * it on for a debug build.
 */
public class OSUtils {

    private static final String TAG = "OSUtils";

    public static boolean DEBUG = false;

    /**
     * Rethrows the exception in debug builds; elsewhere it is logged and dropped.
     */
    public static void ignoreRuntimeException(RuntimeException e) {
        if (DEBUG) {
            throw e;
        }
        Log.w(TAG, "ignored", e);
    }
}
