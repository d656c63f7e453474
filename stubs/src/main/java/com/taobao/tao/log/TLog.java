// Stand-in for the TLog SDK (persistent app log): each line goes to the Android log as "module|tag"
// (or the tag alone).
package com.taobao.tao.log;

import android.util.Log;

public class TLog {

    private static String tag(String module, String tag) {
        return module + "|" + tag;
    }

    public static void logv(String module, String tag, String msg) {
        Log.v(tag(module, tag), String.valueOf(msg));
    }

    public static void logd(String module, String tag, String msg) {
        Log.d(tag(module, tag), String.valueOf(msg));
    }

    /** A line under a tag alone (no module). */
    public static void logd(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logi(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void loge(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void logi(String module, String tag, String msg) {
        Log.i(tag(module, tag), String.valueOf(msg));
    }

    public static void logw(String module, String tag, String msg) {
        Log.w(tag(module, tag), String.valueOf(msg));
    }

    public static void loge(String module, String tag, String msg) {
        Log.e(tag(module, tag), String.valueOf(msg));
    }
}
