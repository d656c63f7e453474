// Stand-in for the ANR canary SDK's annotated stack frame: a frame with the locks it holds and the one it waits on.
package com.alibaba.android.dingtalk.anrcanary.base.stack;

public class AnnotatedStackTraceElement {
    private final StackTraceElement element;
    private final StackLockInfo[] heldLocks;
    private final StackLockInfo blockedOn;

    public AnnotatedStackTraceElement(StackTraceElement element, StackLockInfo[] heldLocks, StackLockInfo blockedOn) {
        this.element = element;
        this.heldLocks = heldLocks;
        this.blockedOn = blockedOn;
    }

    public StackTraceElement getStackTraceElement() {
        return element;
    }

    public StackLockInfo[] getHeldLocks() {
        return heldLocks;
    }

    public StackLockInfo getBlockedOn() {
        return blockedOn;
    }

    @Override
    public String toString() {
        return String.valueOf(element);
    }
}
