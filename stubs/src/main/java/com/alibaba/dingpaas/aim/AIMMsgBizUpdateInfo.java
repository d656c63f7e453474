// Stand-in for the IM PaaS SDK's (DingTalk AIM) business-info update of one message.
package com.alibaba.dingpaas.aim;

public final class AIMMsgBizUpdateInfo {
    public String cid;
    public String mid;
    public AIMMsgBizInfo bizInfo;
}
