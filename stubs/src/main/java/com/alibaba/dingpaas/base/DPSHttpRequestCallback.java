// Stand-in for the IM PaaS SDK's (DingTalk DPS) HTTP hook: the app sends the engine's HTTP requests.
package com.alibaba.dingpaas.base;

public interface DPSHttpRequestCallback {
    void send(DPSGaeaHttpRequest request, DPSHttpSendRequestCallback callback);

    void start();
}
