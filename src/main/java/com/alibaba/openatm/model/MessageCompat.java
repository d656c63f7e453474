package com.alibaba.openatm.model;

/**
 * A message built for a conversation that had to be created first, with that conversation's id.
 */
public class MessageCompat {

    public final ImMessage message;
    private final String conversationId;

    public MessageCompat(ImMessage message, String conversationId) {
        this.message = message;
        this.conversationId = conversationId;
    }

    public ImMessage getMessage() {
        return message;
    }

    public String getConversationId() {
        return conversationId;
    }
}
