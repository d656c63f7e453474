// Stand-in for the IM PaaS SDK's (DingTalk DPS) error: a numeric code and its reason.
package com.alibaba.dingpaas.base;

public final class DPSError {
    public int code;
    public String reason;

    public DPSError() {
    }

    public DPSError(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "DPSError{code=" + code + ", reason=" + reason + "}";
    }
}
