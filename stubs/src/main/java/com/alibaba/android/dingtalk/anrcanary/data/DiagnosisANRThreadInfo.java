// Stand-in for the ANR canary SDK's thread record parsed from a system ANR trace: name, annotated stack,
// thread id, the id of the thread holding the lock it waits on (-1 when none) and whether it is in native code.
package com.alibaba.android.dingtalk.anrcanary.data;

import com.alibaba.android.dingtalk.anrcanary.base.stack.AnnotatedStackTraceElement;

public class DiagnosisANRThreadInfo {
    public final String threadName;
    public final AnnotatedStackTraceElement[] stackTrace;
    public final int threadId;
    public final int heldThreadId;
    public final boolean isNative;

    public DiagnosisANRThreadInfo(String threadName, AnnotatedStackTraceElement[] stackTrace, int threadId,
                                  int heldThreadId, boolean isNative) {
        this.threadName = threadName;
        this.stackTrace = stackTrace;
        this.threadId = threadId;
        this.heldThreadId = heldThreadId;
        this.isNative = isNative;
    }
}
