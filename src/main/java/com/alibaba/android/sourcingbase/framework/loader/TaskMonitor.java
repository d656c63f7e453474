/*
 * Collects startup timing and task failures in two concurrent maps keyed by name, which
 * TaskManager hands to OnAllTaskFinishListener once the root flow finishes. Task, flow, block,
 * builder and total times all share one map, so equal names overwrite each other, and only
 * positive costs are stored. In debug mode each record is also logged.
 */
package com.alibaba.android.sourcingbase.framework.loader;

import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.framework.util.FrameworkLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TaskMonitor {


    /**
     * Debug-log thresholds in milliseconds: at least 100 logs a warning, at least 1000 an error;
     * e.g. 250 warns, 1500 errors, 80 only logs info.
     */
    private final int WARNING_TIME = 100;
    private final int ERROR_TIME = 1000;

    /**
     * Concurrent maps let records arrive from different threads without extra locking.
     */
    private Map<String, Long> mExecuteTimeMap = new ConcurrentHashMap<>();
    private Map<String, Throwable> mExecuteException = new ConcurrentHashMap<>();

    /**
     * Defaults to true; TaskManager sets it false when the main process is in the background and
     * the startup wait is skipped.
     */
    private boolean mProcessForeground = true;


    /**
     * Returns the live map, so readers see later records and recycle empties it for them too.
     */
    public Map<String, Throwable> getExecuteException() {
        return mExecuteException;
    }


    public Map<String, Long> getExecuteTimeMap() {
        return mExecuteTimeMap;
    }

    public boolean isProcessForeground() {
        return mProcessForeground;
    }


    /**
     * 记录Task执行时间
     * @param name
     * @param cost
     */
    public synchronized void record(String name, long cost) {
        try {
            RuntimeContext ctx = SourcingBase.getInstance().getRuntimeContext();
            if (FrameworkLog.isDebug()) {
                FrameworkLog.i(FrameworkLog.TAG_LOADER, String
                        .format("%s: %s Task finished, cost time: %s ms, in thread: %s", ctx.getCurrentProcessName(),
                                name, cost, Thread.currentThread().getName()));

                if (cost >= ERROR_TIME) {
                    FrameworkLog.e(FrameworkLog.TAG_LOADER, String
                            .format("%s: Task %s run too too too long, cost time: %s", ctx.getCurrentProcessName(),
                                    name, cost));
                } else if (cost >= WARNING_TIME) {
                    FrameworkLog.w(FrameworkLog.TAG_LOADER, String
                            .format("%s: Task %s run too long, cost time: %s", ctx.getCurrentProcessName(), name, cost));
                }
            }
            if (cost > 0) {
                mExecuteTimeMap.put(name, cost);
            }
        } catch (Exception e) {

        }
    }


    public void recordBlockTime(String name, long cost) {
        if (FrameworkLog.isDebug()) {
            FrameworkLog.i(FrameworkLog.TAG_LOADER, String.format("%s cost %sms", name, cost));
        }
        if (cost > 0) {
            mExecuteTimeMap.put(name, cost);
        }
    }


    public void recordTaskBuilderTime(long cost) {
        if (FrameworkLog.isDebug()) {
            FrameworkLog.i(FrameworkLog.TAG_LOADER, String.format("TaskBuilder cost %sms", cost));
        }
        if (cost > 0) {
            // Stored under this fixed key in the same map as task and flow times.
            mExecuteTimeMap.put("_TaskBuilder", cost);
        }
    }


    public void recordTaskException(String name, Throwable e) {
        if (FrameworkLog.isDebug()) {
            FrameworkLog.e(FrameworkLog.TAG_LOADER, "Task " + name + "executed failed, throws exception", e);
        }
        // Unlike times, exceptions are stored regardless of debug mode, and a later failure under
        // the same name replaces the earlier one.
        mExecuteException.put(name, e);
    }


    public void recordTaskFlowFinish(String name, long cost) {
        try {
            if (FrameworkLog.isDebug()) {
                FrameworkLog.i(FrameworkLog.TAG_LOADER, String
                        .format("TaskFlow %s finished, cost time: %s ms, in thread: %s", name, (cost),
                                Thread.currentThread().getName()));
            }
            if (cost > 0) {
                mExecuteTimeMap.put(name, cost);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Only logs; flow start times are not stored.
     */
    public void recordTaskFlowStart(String name) {
        if (FrameworkLog.isDebug()) {
            FrameworkLog.i(FrameworkLog.TAG_LOADER, String.format("TaskFlow %s started, in thread: %s", name, Thread
                    .currentThread().getName()));
        }
    }


    public void recordTotalTimeCost(String name, long cost) {
        if (FrameworkLog.isDebug()) {
            FrameworkLog.i(FrameworkLog.TAG_LOADER, String.format("Total startup task cost %s %sms", name, cost));
        }
        if (cost > 0) {
            mExecuteTimeMap.put(name, cost);
        }
    }


    /**
     * Empties both maps in place, which also affects anyone holding the maps returned by the
     * getters.
     */
    public void recycle() {
        if (mExecuteTimeMap != null) {
            mExecuteTimeMap.clear();
        }
        if (mExecuteException != null) {
            mExecuteException.clear();
        }
    }

    public void setProcessForeground(boolean processForeground) {
        mProcessForeground = processForeground;
    }
}
