// Stand-in for the diagnosis SDK's answer to an exit-record query: the records found, newest first.
package com.alibaba.android.dingtalk.diagnosis.base;

import java.util.List;

public interface ExitInfoListCallback {
    void onFind(List<ProcessExitInfo> processExitInfoList);
}
