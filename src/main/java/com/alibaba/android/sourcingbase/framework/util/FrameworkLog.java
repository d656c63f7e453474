/*
 * Thin wrapper over android.util.Log using the startup tags; each level method logs in every
 * build, and isDebug exposes the runtime debug flag for callers to check.
 */
package com.alibaba.android.sourcingbase.framework.util;

import android.util.Log;

import com.alibaba.android.sourcingbase.SourcingBase;

/**
 * Log of the startup framework; verbose output only in debug runs.
 */
public class FrameworkLog {
    public static final String TAG_LOADER = "StartupLoader";
    public static final String TAG_DEV = "StartupDev";

    /**
     * Reads the flag through SourcingBase on every call, creating the runtime context if none
     * exists yet.
     */
    public static boolean isDebug() {
        return SourcingBase.getInstance().getRuntimeContext().isDebug();
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
