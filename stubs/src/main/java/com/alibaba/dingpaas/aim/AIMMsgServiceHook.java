// Stand-in for the IM PaaS SDK's (DingTalk AIM) hook the messages service runs before sending, receiving and querying messages.
package com.alibaba.dingpaas.aim;

import java.util.ArrayList;

public interface AIMMsgServiceHook {
    boolean isEnablePreQueryMessage();

    boolean isEnablePreReceiveMessage();

    boolean isEnablePreSendMessage();

    ArrayList<AIMMessage> preQueryMessage(ArrayList<AIMMessage> messages);

    ArrayList<AIMMessage> preReceiveMessage(ArrayList<AIMMessage> messages);

    void preSendMessage(AIMMessage message, AIMMsgHookPreSendMsgListener listener);
}
