// Stand-in for the executor SDK's pool helpers: names a pool after the class that builds it
// (or its thread factory) and looks the pool's mode up by that name (1 = plain, 2 = core threads time out).
// a, b and c are the SDK's short names for getPoolMode, resolvePoolName and poolNameOf.
package com.taobao.android.tbexecutor.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadFactory;

public final class ExecutorUtils {

    /** Pool name -> mode; a pool not listed runs in mode 1. */
    public static final Map<String, Integer> POOL_MODES = new HashMap<>();

    private ExecutorUtils() {
    }

    /** The class that called the pool constructor (first frame outside java.* and the pool classes). */
    public static String resolvePoolName() {
        for (StackTraceElement e : new Throwable().getStackTrace()) {
            String c = e.getClassName();
            if (!c.startsWith("java.") && !c.equals(ExecutorUtils.class.getName()) && !c.endsWith("ThreadPoolExecutor")) {
                return c;
            }
        }
        return "";
    }

    public static String poolNameOf(ThreadFactory threadFactory) {
        return threadFactory == null ? resolvePoolName() : threadFactory.getClass().getName();
    }

    public static int getPoolMode(String poolName) {
        synchronized (POOL_MODES) {
            Integer mode = POOL_MODES.get(poolName);
            return mode == null ? 1 : mode;
        }
    }

    public static int a(String poolName) {
        return getPoolMode(poolName);
    }

    public static String b() {
        return resolvePoolName();
    }

    public static String c(ThreadFactory threadFactory) {
        return poolNameOf(threadFactory);
    }
}
