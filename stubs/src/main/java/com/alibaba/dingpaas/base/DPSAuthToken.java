// Stand-in for the IM PaaS SDK's (DingTalk DPS) sign-in token pair.
package com.alibaba.dingpaas.base;

public final class DPSAuthToken {
    public String accessToken;
    public String refreshToken;
}
