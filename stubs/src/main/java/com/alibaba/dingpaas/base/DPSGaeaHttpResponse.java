// Stand-in for the IM PaaS SDK's (DingTalk DPS) HTTP response.
package com.alibaba.dingpaas.base;

import java.util.HashMap;

public final class DPSGaeaHttpResponse {
    public String statusCode;
    public int errorCode;
    public String errorMsg;
    public byte[] body;
    public HashMap<String, String> headers;
    public HashMap<String, String> extension;

    public DPSGaeaHttpResponse(String statusCode, int errorCode, String errorMsg, byte[] body,
                               HashMap<String, String> headers, HashMap<String, String> extension) {
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.body = body;
        this.headers = headers;
        this.extension = extension;
    }
}
