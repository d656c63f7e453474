package com.alibaba.openatm.model;

/**
 * One message found by a search, with what the result row shows: the conversation and message,
 * who sent it to whom, the peer's avatar and name, and the matched text.
 */
public class ImSearchMessageModel {
    public String selfAliId;
    public String conversationId;
    public String messageId;
    public String content;
    public String subType;
    public String timeStamp;
    public String isTribe;
    public String senderAliId;
    public String receiverAliId;
    public String targetAliId;
    public String avatarUrl;
    public String title;
}
