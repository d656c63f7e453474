// Stand-in for the IM PaaS SDK's (DingTalk AIM) listener of changes to stored messages.
package com.alibaba.dingpaas.aim;

import java.util.ArrayList;

public interface AIMMsgChangeListener {
    void onMsgExtensionChanged(ArrayList<AIMMessage> messages);

    void onMsgLocalExtensionChanged(ArrayList<AIMMessage> messages);

    void onMsgReadStatusChanged(ArrayList<AIMMessage> messages);

    void onMsgRecalled(ArrayList<AIMMessage> messages);

    void onMsgSendMediaProgressChanged(AIMMsgSendMediaProgress progress);

    void onMsgStatusChanged(ArrayList<AIMMessage> messages);
}
