// Stand-in for the IM PaaS SDK's (DingTalk DPS) reason a new token is asked for.
package com.alibaba.dingpaas.base;

public enum DPSAuthTokenExpiredReason {
    TOKEN_EXPIRED,
    TOKEN_INVALID
}
