// Stand-in for the IM PaaS SDK's (DingTalk AIM) typing command sent to the other side of a conversation.
package com.alibaba.dingpaas.aim;

public enum AIMConvTypingCommand {
    CONV_TYPING_COMMAND_TYPING,
    CONV_TYPING_COMMAND_CANCEL
}
