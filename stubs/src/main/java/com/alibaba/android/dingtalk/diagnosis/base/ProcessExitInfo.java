// Stand-in for the diagnosis SDK's exit record of a process of this app (an ANR one is an ANRProcessExitInfo).
package com.alibaba.android.dingtalk.diagnosis.base;

public interface ProcessExitInfo {
    String getProcessName();
}
