// Stand-in for the ANR canary SDK's annotated stack frame (a frame with the lock it waits on or holds): the plain frame.
package com.alibaba.android.dingtalk.anrcanary.base.stack;

public class AnnotatedStackTraceElement {
    private final StackTraceElement element;

    public AnnotatedStackTraceElement(StackTraceElement element) {
        this.element = element;
    }

    public StackTraceElement getStackTraceElement() {
        return element;
    }
}
