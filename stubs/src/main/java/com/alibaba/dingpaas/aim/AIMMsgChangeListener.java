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

    /** The user's own extension of the messages changed. */
    default void onMsgUserExtensionChanged(ArrayList<AIMMessage> messages) {
    }

    /** The count of receivers who have not read the messages changed. */
    default void onMsgUnreadCountChanged(ArrayList<AIMMessage> messages) {
    }
}
