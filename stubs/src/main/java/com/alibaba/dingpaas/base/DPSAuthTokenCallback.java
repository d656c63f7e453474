// Stand-in for the IM PaaS SDK's (DingTalk DPS) token provider: the engine asks the app for a token
// of a user (reason null on the first sign-in) and gets it back through the given callback.
package com.alibaba.dingpaas.base;

public interface DPSAuthTokenCallback {
    void onCallback(DPSUserId userId, DPSAuthTokenGotCallback callback, DPSAuthTokenExpiredReason reason);
}
