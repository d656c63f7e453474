// Stand-in for the IM PaaS SDK's (DingTalk AIM) message named by a trace point.
package com.alibaba.dingpaas.aim;

public final class AIMTraceMsgInfo {
    public String msgId;
    public String cid;

    public String getMsgId() {
        return msgId;
    }
}
