// Stand-in for the IM PaaS SDK's (DingTalk DPS) failed HTTP request.
package com.alibaba.dingpaas.base;

public final class DPSGaeaHttpErrorResult {
    public String scope;
    public int code;
    public String statusCode;
    public String reason;
    public String detail;
    public String extra;
    public boolean networkError;

    public DPSGaeaHttpErrorResult(String scope, int code, String statusCode, String reason,
                                  String detail, String extra, boolean networkError) {
        this.scope = scope;
        this.code = code;
        this.statusCode = statusCode;
        this.reason = reason;
        this.detail = detail;
        this.extra = extra;
        this.networkError = networkError;
    }
}
