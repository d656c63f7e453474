// Stand-in for the diagnosis SDK's ANR exit record of a process (from the system's exit reasons): the
// process name, the ANR trace text and the ANR kind (see ANRInfo).
package com.alibaba.android.dingtalk.diagnosis.base;

public class ANRProcessExitInfo extends ANRInfo implements ProcessExitInfo {
    private final String processName;
    private final String trace;
    private final int anrType;

    public ANRProcessExitInfo(String processName, String trace) {
        this(processName, trace, 1);
    }

    public ANRProcessExitInfo(String processName, String trace, int anrType) {
        this.processName = processName;
        this.trace = trace;
        this.anrType = anrType;
    }

    @Override
    public String getProcessName() {
        return processName;
    }

    @Override
    public String getTrace() {
        return trace;
    }

    @Override
    public int getANRType() {
        return anrType;
    }
}
