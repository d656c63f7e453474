// Stand-in for the ANR canary SDK's record of one message waiting in a queue: a sync barrier has no
// target; it has been blocked for the time from when it was due to when the queue was collected.
package com.alibaba.android.dingtalk.anrcanary.data;

import android.os.Handler;
import android.os.Message;

public class PendingTaskInfo {
    public final int index;
    public final long collectTime;
    public final long when;
    public final Handler target;
    public final Runnable callback;
    public final Message message;

    public PendingTaskInfo(int index, long collectTime, long when, Handler target, Runnable callback, Message message) {
        this.index = index;
        this.collectTime = collectTime;
        this.when = when;
        this.target = target;
        this.callback = callback;
        this.message = message;
    }

    public int getIndex() {
        return index;
    }

    public boolean isBarrier() {
        return target == null;
    }

    public long getBlockTime() {
        return collectTime - when;
    }

    public Message getCopyMessageObj() {
        return message;
    }
}
