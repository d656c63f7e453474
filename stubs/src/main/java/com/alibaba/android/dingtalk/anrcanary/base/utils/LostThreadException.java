// Stand-in for the ANR canary SDK's report exception for a lost (dead-locked or dead-looping) thread: the
// message and the thread's frames as its stack trace.
package com.alibaba.android.dingtalk.anrcanary.base.utils;

import com.alibaba.android.dingtalk.anrcanary.base.stack.AnnotatedStackTraceElement;

import java.util.ArrayList;
import java.util.List;

public class LostThreadException extends Exception {
    public LostThreadException(String message, AnnotatedStackTraceElement[] stackTraceElements) {
        super(message);
        List<StackTraceElement> frames = new ArrayList<>();
        if (stackTraceElements != null) {
            for (AnnotatedStackTraceElement e : stackTraceElements) {
                if (e != null && e.getStackTraceElement() != null) {
                    frames.add(e.getStackTraceElement());
                }
            }
        }
        setStackTrace(frames.toArray(new StackTraceElement[0]));
    }
}
