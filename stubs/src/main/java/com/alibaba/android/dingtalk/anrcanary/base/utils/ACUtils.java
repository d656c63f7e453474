// Stand-in for the ANR canary SDK's helpers: the application context given at init and the
// main-thread check; all live threads and a thread's annotated stack (VMStack, null where absent), the debugger check; the test/debug switches (off in this build), empty checks, JSON (fastjson), whether the app
// version (name, and whether it changed since the last start), and the main queue's sync barriers (through MessageQueue's hidden
// methods, false where they cannot be reached); an int from 4 big-endian bytes; a stack's aggregation key
// (the hash of its frames' "class.method" keys) and its frames as text.
package com.alibaba.android.dingtalk.anrcanary.base.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import com.alibaba.fastjson.JSON;

import com.alibaba.android.dingtalk.anrcanary.base.stack.AnnotatedStackTraceElement;
import com.alibaba.android.dingtalk.anrcanary.base.stack.StackLockInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class ACUtils {
    private static volatile Context sContext;

    public static void init(Context context) {
        sContext = context == null ? null : context.getApplicationContext();
    }

    public static void init(Context context, boolean debug, boolean rc) {
        init(context);
    }

    public static boolean isTestFreeze() {
        return false;
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static int bytesToInt(byte[] bytes) {
        if (bytes == null || bytes.length < 4) {
            return 0;
        }
        return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
    }

    public static int getStacktraceAggregationKey(AnnotatedStackTraceElement[] stack) {
        int key = 1;
        if (stack != null) {
            for (AnnotatedStackTraceElement e : stack) {
                StackTraceElement frame = e == null ? null : e.getStackTraceElement();
                key = 31 * key + (frame == null ? 0 : (frame.getClassName() + "." + frame.getMethodName()).hashCode());
            }
        }
        return key;
    }

    public static List<String> getAnnotatedStackTraceList(AnnotatedStackTraceElement[] stack) {
        List<String> out = new ArrayList<>();
        if (stack != null) {
            for (AnnotatedStackTraceElement e : stack) {
                out.add(String.valueOf(e));
            }
        }
        return out;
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

    /** The app's version name ("" before init or when unknown). */
    public static String getVersionName() {
        Context context = sContext;
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isDebugging() {
        return android.os.Debug.isDebuggerConnected();
    }

    public static Thread[] getAllThreads() {
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        if (group == null) {
            return null;
        }
        while (group.getParent() != null) {
            group = group.getParent();
        }
        Thread[] threads = new Thread[group.activeCount() + 8];
        int n = group.enumerate(threads, true);
        return java.util.Arrays.copyOf(threads, n);
    }

    public static AnnotatedStackTraceElement[] getAnnotatedThreadStack(Thread thread) {
        try {
            Object[] frames = (Object[]) Class.forName("dalvik.system.VMStack")
                    .getDeclaredMethod("getAnnotatedThreadStackTrace", Thread.class).invoke(null, thread);
            if (frames == null) {
                return null;
            }
            Class<?> c = Class.forName("dalvik.system.AnnotatedStackTraceElement");
            Method element = c.getMethod("getStackTraceElement");
            Method held = c.getMethod("getHeldLocks");
            Method blocked = c.getMethod("getBlockedOn");
            AnnotatedStackTraceElement[] out = new AnnotatedStackTraceElement[frames.length];
            for (int i = 0; i < frames.length; i++) {
                Object[] locks = (Object[]) held.invoke(frames[i]);
                StackLockInfo[] heldLocks = null;
                if (locks != null) {
                    heldLocks = new StackLockInfo[locks.length];
                    for (int j = 0; j < locks.length; j++) {
                        heldLocks[j] = new StackLockInfo(locks[j]);
                    }
                }
                Object on = blocked.invoke(frames[i]);
                out[i] = new AnnotatedStackTraceElement((StackTraceElement) element.invoke(frames[i]), heldLocks,
                        on == null ? null : new StackLockInfo(on));
            }
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean isEmpty(android.util.SparseArray<?> array) {
        return array == null || array.size() == 0;
    }
}
