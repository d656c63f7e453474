package com.alibaba.openatm.model;

/**
 * The per-user extension of a conversation: the message this user still has to reply to.
 */
public interface ImConversationUserExtension {

    interface ConversationToBeReply {
        String getToReplyMessageId();

        String getToReplyMessageTimestamp();
    }

    ConversationToBeReply getUserConversationToBeReply();
}
