// Stand-in for the ANR canary SDK's poll method: a frame (class and method) where an idle thread waits.
package com.alibaba.android.dingtalk.anrcanary.interfaces;

import com.alibaba.android.dingtalk.anrcanary.base.stack.AnnotatedStackTraceElement;

public class PollMethod {
    private final String className;
    private final String methodName;

    public PollMethod(String className, String methodName) {
        this.className = className;
        this.methodName = methodName;
    }

    public boolean isMatch(AnnotatedStackTraceElement frame) {
        StackTraceElement e = frame == null ? null : frame.getStackTraceElement();
        return e != null && className.equals(e.getClassName()) && methodName.equals(e.getMethodName());
    }

    @Override
    public String toString() {
        return className + "." + methodName;
    }
}
