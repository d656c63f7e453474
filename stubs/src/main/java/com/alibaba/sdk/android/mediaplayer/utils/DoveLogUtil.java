// Stand-in for the media SDK's log helper: tagged lines to the Android log (tlog as info).
package com.alibaba.sdk.android.mediaplayer.utils;

import android.util.Log;

public class DoveLogUtil {

    public static void logD(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logW(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logE(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logE(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    public static void tlog(String tag, String msg) {
        Log.i(tag, msg);
    }
}
