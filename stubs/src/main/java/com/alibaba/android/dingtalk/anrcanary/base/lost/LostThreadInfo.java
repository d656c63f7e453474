// Stand-in for the ANR canary SDK's record of a blocked thread: name, annotated stack, state, and whether it
// is part of a deadlock. As a graph vertex it waits on its top frame's lock and holds every lock of its frames.
package com.alibaba.android.dingtalk.anrcanary.base.lost;

import com.alibaba.android.dingtalk.anrcanary.base.stack.AnnotatedStackTraceElement;
import com.alibaba.android.dingtalk.anrcanary.base.stack.StackLockInfo;
import com.alibaba.android.dingtalk.anrcanary.dag.DagCircleChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LostThreadInfo implements DagCircleChecker.Vertex {
    private final String threadName;
    private final AnnotatedStackTraceElement[] stackTraces;
    private final Thread.State state;
    private volatile boolean deadLock;

    public LostThreadInfo(String threadName, AnnotatedStackTraceElement[] stackTraces, Thread.State state) {
        this.threadName = threadName;
        this.stackTraces = stackTraces;
        this.state = state;
    }

    public boolean isDeadLock() {
        return deadLock;
    }

    public void setDeadLock(boolean deadLock) {
        this.deadLock = deadLock;
    }

    @Override
    public Object waitingKey() {
        return stackTraces == null || stackTraces.length == 0 || stackTraces[0] == null ? null : stackTraces[0].getBlockedOn();
    }

    @Override
    public Collection<?> heldKeys() {
        List<StackLockInfo> held = new ArrayList<>();
        if (stackTraces != null) {
            for (AnnotatedStackTraceElement e : stackTraces) {
                if (e != null && e.getHeldLocks() != null) {
                    for (StackLockInfo l : e.getHeldLocks()) {
                        held.add(l);
                    }
                }
            }
        }
        return held;
    }
}
