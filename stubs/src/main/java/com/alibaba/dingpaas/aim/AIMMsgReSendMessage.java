// Stand-in for the IM PaaS SDK's (DingTalk AIM) resend order: the conversation and the local id of a message the engine still holds.
package com.alibaba.dingpaas.aim;

public final class AIMMsgReSendMessage {
    public String cid;
    public String localid;
}
