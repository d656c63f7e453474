// Stand-in for the ANR canary SDK's sampled stack of a running task: when it was taken (wall time since the
// task began), the sampling interval before it, how long the sampler was suspended, the frames and the
// thread's state.
package com.alibaba.android.dingtalk.anrcanary.data;

import com.alibaba.android.dingtalk.anrcanary.base.stack.AnnotatedStackTraceElement;

public class StackTraceInfo {
    private final long wallTime;
    private final long interval;
    private final long suspendTime;
    private final AnnotatedStackTraceElement[] stackTraceElements;
    private final Thread.State state;

    public StackTraceInfo(long wallTime, long interval, long suspendTime) {
        this(wallTime, interval, suspendTime, null, null);
    }

    public StackTraceInfo(long wallTime, long interval, long suspendTime,
                          AnnotatedStackTraceElement[] stackTraceElements, Thread.State state) {
        this.wallTime = wallTime;
        this.interval = interval;
        this.suspendTime = suspendTime;
        this.stackTraceElements = stackTraceElements;
        this.state = state;
    }

    /** A stack taken at sampleTime (uptime) of a task that began at startTime; stateAfter is kept. */
    public static StackTraceInfo obtain(long interval, AnnotatedStackTraceElement[] stackTraceElements,
                                        Thread.State stateBefore, Thread.State stateAfter,
                                        long sampleTime, long startTime) {
        return new StackTraceInfo(sampleTime - startTime, interval, 0, stackTraceElements, stateAfter);
    }

    public long getWallTime() {
        return wallTime;
    }

    public long getInterval() {
        return interval;
    }

    public long getSuspendTime() {
        return suspendTime;
    }

    public AnnotatedStackTraceElement[] getStackTraceElements() {
        return stackTraceElements;
    }

    public Thread.State getState() {
        return state;
    }
}
