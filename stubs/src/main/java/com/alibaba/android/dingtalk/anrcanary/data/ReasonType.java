// Stand-in for the ANR canary SDK's kinds of ANR reason; a kind's signature is its name.
package com.alibaba.android.dingtalk.anrcanary.data;

public enum ReasonType {
    HUGE, FREEZE, BARRIER, REPEAT, MEMORY, DEADLOCK, UNKNOWN, MISREPORTED;

    public String getSignature() {
        return name();
    }
}
