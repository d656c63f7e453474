// Stand-in for the IM PaaS SDK's (DingTalk DPS) HTTP request.
package com.alibaba.dingpaas.base;

import java.util.HashMap;

public final class DPSGaeaHttpRequest {
    public String url;
    public String method;
    public HashMap<String, String> headers = new HashMap<>();
    public byte[] body;

    public DPSGaeaHttpRequest() {
    }

    public DPSGaeaHttpRequest(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }
}
