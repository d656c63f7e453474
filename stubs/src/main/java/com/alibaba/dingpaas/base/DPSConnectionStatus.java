// Stand-in for the IM PaaS SDK's (DingTalk DPS) long-link states of a signed-in user.
package com.alibaba.dingpaas.base;

public enum DPSConnectionStatus {
    CS_UNCONNECTED,
    CS_CONNECTING,
    CS_CONNECTED,
    CS_AUTHING,
    CS_AUTHED
}
