// Stand-in for the ANR canary SDK's kinds of main-thread task record: a normal message, a framework
// (ActivityThread$H) message, a huge one (plain or framework), an aggregate of short messages, an idle
// gap, a freeze (sampling shows the thread stalled) and the looper between messages.
package com.alibaba.android.dingtalk.anrcanary.data;

public enum TaskType {
    NORMAL, KEY, HUGE, HUGE_KEY, AGGREGATE, IDLE, FREEZE, LOOPER;

    public boolean isHuge() {
        return this == HUGE || this == HUGE_KEY;
    }

    public boolean isFreeze() {
        return this == FREEZE;
    }
}
