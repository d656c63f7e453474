// Stand-in for the diagnosis SDK's ANR exit record of a process (from the system's exit reasons): the
// process name and the ANR trace text.
package com.alibaba.android.dingtalk.diagnosis.base;

public class ANRProcessExitInfo {
    private final String processName;
    private final String trace;

    public ANRProcessExitInfo(String processName, String trace) {
        this.processName = processName;
        this.trace = trace;
    }

    public String getProcessName() {
        return processName;
    }

    public String getTrace() {
        return trace;
    }
}
