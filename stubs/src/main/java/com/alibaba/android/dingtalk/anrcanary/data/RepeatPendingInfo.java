// Stand-in for the ANR canary SDK's count of waiting messages that share one signature (the first one found
// counts 1).
package com.alibaba.android.dingtalk.anrcanary.data;

public class RepeatPendingInfo {
    public final String signature;
    public int count = 1;

    public RepeatPendingInfo(String signature) {
        this.signature = signature;
    }

    public void increment() {
        count++;
    }
}
