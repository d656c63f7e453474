// Stand-in for the IM PaaS SDK's (DingTalk DPS) acknowledgement the business gives for synced data.
package com.alibaba.dingpaas.base;

public final class DPSSyncPlusAck {
    private boolean acked;
    private boolean failed;

    public void onSuccess() {
        acked = true;
    }

    public void onFailure() {
        failed = true;
    }

    public boolean isAcked() {
        return acked && !failed;
    }

    @Override
    public String toString() {
        return "DPSSyncPlusAck{acked=" + acked + ", failed=" + failed + "}";
    }
}
