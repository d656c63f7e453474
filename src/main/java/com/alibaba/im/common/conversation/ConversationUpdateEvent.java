package com.alibaba.im.common.conversation;

import androidx.annotation.NonNull;

import com.alibaba.openatm.model.ImConversation;

/**
 * One change to the conversation list of selfAliId: type 1 a conversation was added, 2 removed,
 * 3 updated.
 */
public class ConversationUpdateEvent {
    public static final int TYPE_ADD = 1;
    public static final int TYPE_REMOVE = 2;
    public static final int TYPE_UPDATE = 3;

    public final String selfAliId;
    public final int type;
    public final String conversationId;
    public final ImConversation conversation;
    /** Token of the chat with the conversation's user, when the change carried one. */
    public String chatToken;

    public ConversationUpdateEvent(String selfAliId, int type, String conversationId, ImConversation conversation) {
        this.selfAliId = selfAliId;
        this.type = type;
        this.conversationId = conversationId;
        this.conversation = conversation;
    }

    /** An update event for a conversation that is already in the list. */
    public static ConversationUpdateEvent buildUpdateEvent(String selfAliId, @NonNull ImConversation conversation) {
        return new ConversationUpdateEvent(selfAliId, TYPE_UPDATE, conversation.getId(), conversation);
    }
}
