// Stand-in for the ANR canary SDK's record of one message waiting in a queue: a sync barrier has no
// target; it has been blocked for the time from when it was due to when the queue was collected. Its JSON
// keeps the index, times, whether it is a barrier, its target and callback classes and what (the
// handler, callback and message objects themselves stay in memory).
package com.alibaba.android.dingtalk.anrcanary.data;

import android.os.Handler;
import android.os.Message;

public class PendingTaskInfo {
    public final int index;
    public final long collectTime;
    public final long when;
    public final transient Handler target;
    public final transient Runnable callback;
    public final transient Message message;
    private final boolean barrier;
    private final String targetClass;
    private final String callbackClass;
    private final int what;

    public PendingTaskInfo(int index, long collectTime, long when, Handler target, Runnable callback, Message message) {
        this.index = index;
        this.collectTime = collectTime;
        this.when = when;
        this.target = target;
        this.callback = callback;
        this.message = message;
        this.barrier = target == null;
        this.targetClass = target == null ? null : target.getClass().getName();
        this.callbackClass = callback == null ? null : callback.getClass().getName();
        this.what = message == null ? 0 : message.what;
    }

    public String getTargetClass() {
        return targetClass;
    }

    public String getCallbackClass() {
        return callbackClass;
    }

    public int getWhat() {
        return what;
    }


    public int getIndex() {
        return index;
    }

    public boolean isBarrier() {
        return barrier;
    }

    public long getBlockTime() {
        return collectTime - when;
    }

    public Message getCopyMessageObj() {
        return message;
    }
}
