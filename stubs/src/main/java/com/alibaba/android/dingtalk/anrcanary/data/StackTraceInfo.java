// Stand-in for the ANR canary SDK's sampled stack of a running task: when it was taken (wall time since the
// task began), the sampling interval before it and how long the sampler was suspended.
package com.alibaba.android.dingtalk.anrcanary.data;

public class StackTraceInfo {
    private final long wallTime;
    private final long interval;
    private final long suspendTime;

    public StackTraceInfo(long wallTime, long interval, long suspendTime) {
        this.wallTime = wallTime;
        this.interval = interval;
        this.suspendTime = suspendTime;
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
}
