// Stand-in for the diagnosis SDK's answer to an ANR query (called only when a record is found).
package com.alibaba.android.dingtalk.diagnosis.base;

public interface ANRInfoCallback {
    void onFind(ANRInfo anrInfo);
}
