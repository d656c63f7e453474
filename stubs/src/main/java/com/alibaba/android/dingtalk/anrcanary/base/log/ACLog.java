// Stand-in for the ANR canary SDK's log: every line goes to the Android log under one tag
// ("t" is the SDK's trace level, written as verbose).
package com.alibaba.android.dingtalk.anrcanary.base.log;

import android.util.Log;

public final class ACLog {
    private static final String TAG = "ANRCanary";

    public static void t(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String msg, Throwable throwable) {
        Log.e(TAG, String.valueOf(msg), throwable);
    }
}
