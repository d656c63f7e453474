// Stand-in for the IM PaaS SDK's (DingTalk AIM) business-info update of one message.
package com.alibaba.dingpaas.aim;

public final class AIMMsgBizUpdateInfo {
    public String cid;
    public String mid;
    public String localid;
    public AIMMsgUpdateMode updateMode;
    public AIMMsgBizInfo bizInfo;

    public AIMMsgBizUpdateInfo() {
    }

    /** The update of the message known by its local (client) id. */
    public AIMMsgBizUpdateInfo(String cid, String localid, AIMMsgUpdateMode updateMode, AIMMsgBizInfo bizInfo) {
        this.cid = cid;
        this.localid = localid;
        this.updateMode = updateMode;
        this.bizInfo = bizInfo;
    }
}
