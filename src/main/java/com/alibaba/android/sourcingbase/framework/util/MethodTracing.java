package com.alibaba.android.sourcingbase.framework.util;

import android.os.Debug;

import com.alibaba.android.sourcingbase.framework.loader.Task;

/**
 * Method tracing of single startup tasks, for tasks that allow it, in debug runs only.
 */
public class MethodTracing {
    private static Task sTracingTask;

    public static synchronized void startTracing(String traceName, Task task) {
        if (sTracingTask != null || !task.canTracing() || !FrameworkLog.isDebug()) {
            return;
        }
        sTracingTask = task;
        Debug.startMethodTracing(traceName);
    }

    public static synchronized void stopTracing(Task task) {
        if (sTracingTask != task) {
            return;
        }
        sTracingTask = null;
        Debug.stopMethodTracing();
    }
}
