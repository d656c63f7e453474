// Stand-in for the diagnosis SDK's ANR record: its kind (0 no ANR, 1 foreground, 2 background, as
// the project's code reads them) and the trace text.
package com.alibaba.android.dingtalk.diagnosis.base;

public abstract class ANRInfo {
    public abstract int getANRType();

    public abstract String getTrace();
}
