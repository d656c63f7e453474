package com.alibaba.openatm.openim.model;

import com.alibaba.dingpaas.aim.AIMMessage;
import com.alibaba.dingpaas.aim.AIMMsgSendMessage;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImMessageElement;
import com.alibaba.openatm.model.ImUser;

import java.util.HashMap;
import java.util.Map;

/**
 * A message of the IM PaaS conversations: either one being sent (it holds the outgoing
 * AIMMsgSendMessage) or one the engine stored (it holds the AIMMessage).
 */
public class PaasImMessage implements ImMessage {

    private AIMMessage message;
    private AIMMsgSendMessage sendMessage;
    private ImUser author;
    private String conversationId;
    private long sendTimeInMillisecond;
    private ImMessageElement messageElement;
    private boolean localMsg;
    private String clientId;
    private SendStatus sendStatus = SendStatus._SEND_ING;
    private ReadStatus readStatus = ReadStatus._READ;
    private int recallType;

    public PaasImMessage() {
    }

    public AIMMessage getMessage() {
        return message;
    }

    public void setMessage(AIMMessage message) {
        this.message = message;
    }

    public AIMMsgSendMessage getSendMessage() {
        return sendMessage;
    }

    public void setSendMessage(AIMMsgSendMessage sendMessage) {
        this.sendMessage = sendMessage;
    }

    public void setAuthor(ImUser author) {
        this.author = author;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setSendTimeInMillisecond(long sendTimeInMillisecond) {
        this.sendTimeInMillisecond = sendTimeInMillisecond;
    }

    public void setMessageElement(ImMessageElement messageElement) {
        this.messageElement = messageElement;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public String getClientId() {
        if (clientId != null) {
            return clientId;
        }
        return message != null ? message.localid : null;
    }

    @Override
    public Map<String, String> getLocalExt() {
        return message != null ? message.getLocalExtension() : null;
    }

    @Override
    public boolean isLocalMsg() {
        return localMsg;
    }

    @Override
    public void setLocalMsg(boolean localMsg) {
        this.localMsg = localMsg;
    }

    @Override
    public void setSendStatus(SendStatus sendStatus) {
        this.sendStatus = sendStatus;
    }

    public void setReadStatus(ReadStatus readStatus) {
        this.readStatus = readStatus;
    }

    @Override
    public String getId() {
        if (message != null) {
            return message.mid != null && !message.mid.isEmpty() ? message.mid : message.localid;
        }
        return null;
    }

    @Override
    public String getConversationId() {
        return conversationId;
    }

    @Override
    public ImUser getAuthor() {
        return author;
    }

    @Override
    public long getSendTimeInMillisecond() {
        return sendTimeInMillisecond;
    }

    @Override
    public ImMessageElement getMessageElement() {
        return messageElement;
    }

    @Override
    public SendStatus getSendStatus() {
        return sendStatus;
    }

    @Override
    public ReadStatus getReadStatus() {
        return readStatus;
    }

    @Override
    public int getMsgType() {
        return message != null && message.content != null ? message.content.contentType.ordinal() : 0;
    }

    @Override
    public Map<String, Object> getOriginalData() {
        Map<String, Object> data = new HashMap<>();
        data.put("message", message != null ? message : sendMessage);
        return data;
    }

    public void setRecallType(int recallType) {
        this.recallType = recallType;
    }

    @Override
    public int getRecallType() {
        return recallType;
    }

    /** Taken back: the stored message says so, or its element was turned into the recall line. */
    @Override
    public boolean isRecall() {
        return (message != null && message.isRecall)
                || (messageElement != null && messageElement.getType() == ImMessageElement.MessageType._TYPE_RECALL);
    }
}
