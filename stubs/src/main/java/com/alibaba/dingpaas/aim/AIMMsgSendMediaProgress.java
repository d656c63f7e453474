// Stand-in for the IM PaaS SDK's (DingTalk AIM) upload progress of a media message being sent.
package com.alibaba.dingpaas.aim;

public final class AIMMsgSendMediaProgress {
    public String cid;
    public String localid;
    public double progress;
}
