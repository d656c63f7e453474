// Stand-in for the ANR canary SDK's helpers: the application context given at init and the
// main-thread check; the test/debug switches (off in this build), empty checks, JSON (fastjson), whether the app
// version changed since the last start, and the main queue's sync barriers (through MessageQueue's hidden
// methods, false where they cannot be reached).
package com.alibaba.android.dingtalk.anrcanary.base.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Method;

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

    private static volatile Handler sMainHandler;
    private static Boolean sAppUpdated;

    public static boolean isTest() {
        return false;
    }

    public static boolean isDebug() {
        return false;
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }

    public static Handler getMainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    public static MessageQueue getMessageQueue(Looper looper) {
        return looper == null ? null : looper.getQueue();
    }

    public static void setAsyncMessage(Message message, boolean async) {
        message.setAsynchronous(async);
    }

    /** True when the given sync barrier was in the main queue and is now removed. */
    public static boolean removeSyncBarrier(int token) {
        try {
            Method m = MessageQueue.class.getDeclaredMethod("removeSyncBarrier", int.class);
            m.setAccessible(true);
            m.invoke(Looper.getMainLooper().getQueue(), token);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Posts a new sync barrier to the main queue after the delay, in place of the removed one (the token is the removed one's). */
    public static boolean enqueueBarrierMessage(final int token, long delay) {
        try {
            final Method post = MessageQueue.class.getDeclaredMethod("postSyncBarrier", long.class);
            post.setAccessible(true);
            return getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        post.invoke(Looper.getMainLooper().getQueue(), android.os.SystemClock.uptimeMillis());
                    } catch (Throwable ignored) {
                    }
                }
            }, delay);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Whether the app's version differs from the one seen at the previous start (computed once per process). */
    public static synchronized boolean isAppUpdated() {
        if (sAppUpdated == null) {
            Context context = sContext;
            if (context == null) {
                return false;
            }
            String version;
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = String.valueOf(info.versionName);
            } catch (Exception e) {
                version = "";
            }
            SharedPreferences prefs = context.getSharedPreferences("ACUtils", Context.MODE_PRIVATE);
            String last = prefs.getString("appVersion", null);
            prefs.edit().putString("appVersion", version).apply();
            sAppUpdated = last != null && !last.equals(version);
        }
        return sAppUpdated;
    }
}
