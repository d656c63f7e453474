// Stand-in for the ANR canary SDK's record of one message waiting in a queue.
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
}
