// Stand-in for the ANR canary SDK's summary of a blocked thread in a reason: its name, its stack as text and
// whether it is deadlocked.
package com.alibaba.android.dingtalk.anrcanary.data;

import com.alibaba.android.dingtalk.anrcanary.base.stack.AnnotatedStackTraceElement;

import java.util.ArrayList;
import java.util.List;

public class LostThreadSummaryInfo {
    private final String name;
    private final List<String> stack = new ArrayList<>();
    private final boolean deadLock;

    public LostThreadSummaryInfo(String name, AnnotatedStackTraceElement[] stackTraceElements, boolean deadLock) {
        this.name = name;
        this.deadLock = deadLock;
        if (stackTraceElements != null) {
            for (AnnotatedStackTraceElement e : stackTraceElements) {
                stack.add(String.valueOf(e));
            }
        }
    }

    public String getName() {
        return name;
    }

    public List<String> getStack() {
        return stack;
    }

    public boolean isDeadLock() {
        return deadLock;
    }
}
