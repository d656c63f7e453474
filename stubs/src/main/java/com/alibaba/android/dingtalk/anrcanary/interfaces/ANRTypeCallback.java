// Stand-in for the ANR canary SDK's answer to an ANR-type query: the kind, the system's record and the
// diagnosed reason (null when not diagnosed).
package com.alibaba.android.dingtalk.anrcanary.interfaces;

import com.alibaba.android.dingtalk.anrcanary.data.ANRType;
import com.alibaba.android.dingtalk.anrcanary.data.DiagnosisANRReason;
import com.alibaba.android.dingtalk.diagnosis.base.ANRInfo;

public interface ANRTypeCallback {
    void onFind(ANRType anrType, ANRInfo anrInfo, DiagnosisANRReason diagnosisANRReason);
}
