// Stand-in for the IM PaaS SDK's (DingTalk AIM) text part of a message content.
package com.alibaba.dingpaas.aim;

public final class AIMMsgTextContent {
    public String text;

    public AIMMsgTextContent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
