// Stand-in for the IM PaaS SDK's (DingTalk DPS) answer channel for a token the app fetched.
package com.alibaba.dingpaas.base;

public interface DPSAuthTokenGotCallback {
    void onSuccess(DPSAuthToken token);

    void onFailure(int code, String reason);
}
