// Stand-in for the ANR canary SDK's memory state: whether the system reports low memory, and why.
package com.alibaba.android.dingtalk.anrcanary.data;

public class MemoryState {
    private final boolean lowMemory;
    private final String reason;

    public MemoryState(boolean lowMemory, String reason) {
        this.lowMemory = lowMemory;
        this.reason = reason;
    }

    public boolean isLowMemory() {
        return lowMemory;
    }

    public String getReason() {
        return reason;
    }
}
