// Stand-in for the ANR canary SDK's record of a blocked thread: name, annotated stack, state, and whether it
// is part of a deadlock. As a graph vertex it waits on its top frame's lock and holds every lock of its frames.
// Ranked first by deadlock, then by stack depth.
package com.alibaba.android.dingtalk.anrcanary.base.lost;

import com.alibaba.android.dingtalk.anrcanary.base.stack.AnnotatedStackTraceElement;
import com.alibaba.android.dingtalk.anrcanary.base.stack.StackLockInfo;
import com.alibaba.android.dingtalk.anrcanary.dag.DagCircleChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LostThreadInfo implements DagCircleChecker.Vertex, Comparable<LostThreadInfo> {
    private final String threadName;
    private final AnnotatedStackTraceElement[] stackTraces;
    private final Thread.State state;
    private volatile boolean deadLock;

    public LostThreadInfo(String threadName, AnnotatedStackTraceElement[] stackTraces, Thread.State state) {
        this.threadName = threadName;
        this.stackTraces = stackTraces;
        this.state = state;
    }

    public String getName() {
        return threadName;
    }

    public AnnotatedStackTraceElement[] getStackTraceElements() {
        return stackTraces;
    }

    public Thread.State getState() {
        return state;
    }

    @Override
    public int compareTo(LostThreadInfo other) {
        if (deadLock != other.deadLock) {
            return deadLock ? 1 : -1;
        }
        return Integer.compare(stackTraces == null ? 0 : stackTraces.length,
                other.stackTraces == null ? 0 : other.stackTraces.length);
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
