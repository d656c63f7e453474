// Stand-in for the IM PaaS SDK's (DingTalk AIM) listener of messages added to or removed from the user's conversations.
package com.alibaba.dingpaas.aim;

import java.util.ArrayList;

public interface AIMMsgListener {
    void onAddedMessages(ArrayList<AIMNewMessage> messages);

    void onRemovedMessages(ArrayList<AIMMessage> messages);

    void onStoredMessages(ArrayList<AIMMessage> messages);
}
