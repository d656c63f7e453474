// Stand-in for the IM PaaS SDK's (DingTalk AIM) kind of content being typed.
package com.alibaba.dingpaas.aim;

public enum AIMConvTypingMessageContent {
    CONV_TYPING_MESSAGE_TYPE_TEXT
}
