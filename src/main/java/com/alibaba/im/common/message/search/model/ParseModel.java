package com.alibaba.im.common.message.search.model;

/**
 * A card message waiting to be parsed for search: its ids, the card request's params (JSON) and
 * how many times parsing it has failed.
 */
public class ParseModel {

    public final String clientId;
    public final String messageId;
    public final String conversationId;
    public final String paramStr;
    public int count;

    public ParseModel(String clientId, String messageId, String conversationId, String paramStr, int count) {
        this.clientId = clientId;
        this.messageId = messageId;
        this.conversationId = conversationId;
        this.paramStr = paramStr;
        this.count = count;
    }
}
