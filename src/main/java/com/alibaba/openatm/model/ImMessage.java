package com.alibaba.openatm.model;

import java.util.Map;

/**
 * A chat message: who sent it when, in which conversation, what it holds (its element) and how
 * far it got (send and read status).
 */
public interface ImMessage extends ImBaseModel {

    enum SendStatus {
        _SEND_ING,
        _SEND_FAILED,
        _SEND_SUCCESS
    }

    enum ReadStatus {
        _UNREAD,
        _READ
    }

    String getConversationId();

    ImUser getAuthor();

    long getSendTimeInMillisecond();

    ImMessageElement getMessageElement();

    SendStatus getSendStatus();

    ReadStatus getReadStatus();

    /** Whether this account has read the message (for messages others sent); null when unknown. */
    ReadStatus getSelfReadStatus();

    /**
     * @return the business type of a custom message, 0 for plain ones
     */
    int getMsgType();

    /**
     * @return the custom data the message was sent with, null when it has none
     */
    Map<String, Object> getOriginalData();

    /**
     * @return the id the sending client gave the message, stable before the server id exists
     */
    String getClientId();

    /**
     * @return the key the message's card is cached under: its client id, which stays the same
     * before and after the server id exists (the message id when there is no client id)
     */
    String getCacheId();

    /**
     * @return true for a message made only on this device (tips), never sent
     */
    boolean isLocalMsg();

    void setLocalMsg(boolean localMsg);

    void setSendStatus(SendStatus sendStatus);

    void setReadStatus(ReadStatus readStatus);

    /** Ali id of the sender. */
    String getSenderId();

    /** Ali ids of the receivers. */
    java.util.List<String> getReceiversId();

    /**
     * @return the extras kept with the message on this device only, null when it has none
     */
    Map<String, String> getLocalExt();

    /**
     * @return true when the sender took the message back
     */
    boolean isRecall();

    /**
     * @return why it was taken back: 1 by the security check, 0 by the sender
     */
    int getRecallType();
}
