// Stand-in for the IM PaaS SDK's (DingTalk DPS) answer channel of an HTTP request the app sent.
package com.alibaba.dingpaas.base;

public interface DPSHttpSendRequestCallback {
    void onSuccess(DPSGaeaHttpRequest request, DPSGaeaHttpResponse response);

    void onFailure(DPSGaeaHttpErrorResult error);
}
