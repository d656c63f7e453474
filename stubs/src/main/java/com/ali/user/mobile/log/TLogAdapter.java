// Stand-in for the login SDK's TLogAdapter: its debug/info/warn/error lines go to the platform log
// (android.util.Log) under the caller's tag.
package com.ali.user.mobile.log;

import android.util.Log;

public class TLogAdapter {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
