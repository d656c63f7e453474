// Stand-in for the ANR canary SDK's helpers: the application context given at init and the
// main-thread check.
package com.alibaba.android.dingtalk.anrcanary.base.utils;

import android.content.Context;
import android.os.Looper;

public final class ACUtils {
    private static volatile Context sContext;

    public static void init(Context context) {
        sContext = context == null ? null : context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return sContext;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
