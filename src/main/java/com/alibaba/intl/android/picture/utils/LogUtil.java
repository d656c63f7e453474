package com.alibaba.intl.android.picture.utils;

import android.util.Log;

/**
 * Logging of the image library; verbose output only when the "ImageLoader" tag is loggable at debug level.
 */
public class LogUtil {

    private static final String TAG = "ImageLoader";

    public static boolean debug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    public static void eMsg(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void eMsg(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    /** Exceptions the library recovers from: logged at debug level only. */
    public static void ignoreException(Throwable throwable) {
        if (debug()) {
            Log.d(TAG, "ignored", throwable);
        }
    }
}
