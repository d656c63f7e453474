// Stand-in for the ANR canary SDK's thread record parsed from a system ANR trace: name, annotated stack,
// thread id, the id of the thread holding the lock it waits on (-1 when none) and whether it is in native code.
// As a graph vertex it waits on the holder thread's id and holds its own.
package com.alibaba.android.dingtalk.anrcanary.data;

import com.alibaba.android.dingtalk.anrcanary.base.stack.AnnotatedStackTraceElement;
import com.alibaba.android.dingtalk.anrcanary.dag.DagCircleChecker;

import java.util.Collection;
import java.util.Collections;

public class DiagnosisANRThreadInfo implements DagCircleChecker.Vertex {
    private final String threadName;
    private final AnnotatedStackTraceElement[] stackTrace;
    private final int threadId;
    private final int heldThreadId;
    private final boolean isNative;

    public DiagnosisANRThreadInfo(String threadName, AnnotatedStackTraceElement[] stackTrace, int threadId,
                                  int heldThreadId, boolean isNative) {
        this.threadName = threadName;
        this.stackTrace = stackTrace;
        this.threadId = threadId;
        this.heldThreadId = heldThreadId;
        this.isNative = isNative;
    }

    public String getName() {
        return threadName;
    }

    public AnnotatedStackTraceElement[] getStackTraceElements() {
        return stackTrace;
    }

    public int getThreadId() {
        return threadId;
    }

    public int getHeldParentThreadId() {
        return heldThreadId;
    }

    public boolean isHeldState() {
        return heldThreadId >= 0;
    }

    public boolean isNativeStack() {
        return isNative;
    }

    @Override
    public Object waitingKey() {
        return isHeldState() ? Integer.valueOf(heldThreadId) : null;
    }

    @Override
    public Collection<?> heldKeys() {
        return Collections.singletonList(Integer.valueOf(threadId));
    }
}
