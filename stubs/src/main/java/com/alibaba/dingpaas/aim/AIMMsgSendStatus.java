// Stand-in for the IM PaaS SDK's (DingTalk AIM) send state of a message this client sent.
package com.alibaba.dingpaas.aim;

public enum AIMMsgSendStatus {
    SEND_STATUS_SENDING,
    SEND_STATUS_SENT_SUCCESS,
    SEND_STATUS_SEND_FAIL
}
