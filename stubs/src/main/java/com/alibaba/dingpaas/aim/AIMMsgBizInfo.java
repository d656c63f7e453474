// Stand-in for the IM PaaS SDK's (DingTalk AIM) business info of a message (its searchable biz text).
package com.alibaba.dingpaas.aim;

public final class AIMMsgBizInfo {
    public String bizTag;
    public String bizText;

    public AIMMsgBizInfo() {
    }

    public AIMMsgBizInfo(String bizTag, String bizText) {
        this.bizTag = bizTag;
        this.bizText = bizText;
    }

    public String getBizText() {
        return bizText;
    }
}
