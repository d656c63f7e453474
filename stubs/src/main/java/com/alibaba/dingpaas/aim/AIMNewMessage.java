// Stand-in for the IM PaaS SDK's (DingTalk AIM) newly added message and where it came from.
package com.alibaba.dingpaas.aim;

public final class AIMNewMessage {
    public AIMMessage msg;
    public AIMMsgSourceType type;

    public AIMNewMessage(AIMMessage msg, AIMMsgSourceType type) {
        this.msg = msg;
        this.type = type;
    }

    public AIMMessage getMsg() {
        return msg;
    }

    public AIMMsgSourceType getType() {
        return type;
    }
}
