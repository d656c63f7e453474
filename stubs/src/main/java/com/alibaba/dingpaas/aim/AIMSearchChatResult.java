// Stand-in for the IM PaaS SDK's (DingTalk AIM) local search hit: the message.
package com.alibaba.dingpaas.aim;

public final class AIMSearchChatResult {
    public AIMMessage message;

    public AIMSearchChatResult(AIMMessage message) {
        this.message = message;
    }

    public AIMMessage getMessage() {
        return message;
    }
}
