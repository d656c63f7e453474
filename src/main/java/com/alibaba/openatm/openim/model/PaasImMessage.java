/*
 * Wraps one IM PaaS message for the app: the engine's stored AIMMessage, the outgoing send or
 * forward request, or both, plus fields the caller fills in (author, conversation id, send time,
 * element, statuses). Ids resolve in layers: an explicitly set id beats the stored server id,
 * which beats the stored local id. The client id falls back to the stored local id, and the cache
 * id prefers the client id. Sender and receivers come from the stored message first. The two
 * static helpers turn the engine's unread count and send status into the app's read and send
 * statuses.
 */
package com.alibaba.openatm.openim.model;

import com.alibaba.dingpaas.aim.AIMMessage;
import com.alibaba.dingpaas.aim.AIMMsgSendForwardMessage;
import com.alibaba.dingpaas.aim.AIMMsgSendMessage;
import com.alibaba.dingpaas.aim.AIMMsgSendStatus;
import com.alibaba.dingpaas.base.DPSUserId;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImMessageElement;
import com.alibaba.openatm.model.ImUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
    /**
     * Starts as sending and read, and stays so until a caller sets them, for example from the
     * static helpers at the end.
     */
    private SendStatus sendStatus = SendStatus._SEND_ING;
    private ReadStatus readStatus = ReadStatus._READ;
    private int recallType;
    private String id;
    /**
     * Stays null until set; it is kept apart from readStatus, which describes the receivers.
     */
    private ReadStatus selfReadStatus;
    private AIMMsgSendForwardMessage sendForwardMessage;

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
        // A client id set by the caller wins; otherwise the stored message's local id; null when
        // there is neither.
        if (clientId != null) {
            return clientId;
        }
        return message != null ? message.localid : null;
    }

    @Override
    public String getCacheId() {
        String clientId = getClientId();
        // An empty client id counts as none: with clientId "" and a server id "m1", the cache id
        // is "m1".
        return clientId != null && !clientId.isEmpty() ? clientId : getId();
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

    @Override
    public void setReadStatus(ReadStatus readStatus) {
        this.readStatus = readStatus;
    }

    /** The message id once the server gave one (it replaces the local id). */
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        // Worked order: a set id "m2" gives "m2"; with no set id, a stored mid "" and localid "l1"
        // give "l1"; with no stored message the result is null.
        if (id != null && !id.isEmpty()) {
            return id;
        }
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
        // The ordinal of the engine's content type; a message that exists only as a send request
        // reports 0.
        return message != null && message.content != null ? message.content.contentType.ordinal() : 0;
    }

    @Override
    public Map<String, Object> getOriginalData() {
        Map<String, Object> data = new HashMap<>();
        // The stored message if there is one, otherwise the send request, which may also be null;
        // always under the key "message".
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

    /** The same message: same server id, or (before one was given) same local id. */
    public boolean checkSameMessage(String localId, String msgId) {
        // The server id is checked first against getId(), so a set id takes part in the match.
        if (msgId != null && !msgId.isEmpty() && msgId.equals(getId())) {
            return true;
        }
        // The local id is matched only against a stored message, so a message that has only a send
        // request can match by server id alone.
        return localId != null && !localId.isEmpty() && message != null && localId.equals(message.localid);
    }

    @Override
    public String getSenderId() {
        // The stored message's sender is preferred; before one exists, the author set by the
        // caller stands in.
        if (message != null && message.sender != null) {
            return message.sender.uid;
        }
        return author != null ? author.getAliId() : null;
    }

    @Override
    public List<String> getReceiversId() {
        List<String> ids = new ArrayList<>();
        // The stored message's receivers come first, then the send request's. The result is an
        // empty list, not null, when there are none.
        List<DPSUserId> receivers = message != null ? message.receivers : sendMessage != null ? sendMessage.receivers : null;
        if (receivers != null) {
            for (DPSUserId receiver : receivers) {
                ids.add(receiver.uid);
            }
        }
        return ids;
    }

    /** Whether this user has read the message (the read status is the receivers'). */
    public void setSelfReadStatus(ReadStatus selfReadStatus) {
        this.selfReadStatus = selfReadStatus;
    }

    public ReadStatus getSelfReadStatus() {
        return selfReadStatus;
    }

    public AIMMsgSendForwardMessage getSendForwardMessage() {
        return sendForwardMessage;
    }

    public void setSendForwardMessage(AIMMsgSendForwardMessage sendForwardMessage) {
        this.sendForwardMessage = sendForwardMessage;
    }

    /** Read once no receiver is left who has not read it. */
    public static ReadStatus getReadStatusFromMessage(AIMMessage message) {
        // A null message counts as read, as does any unread count of 0 or below.
        return message != null && message.unreadCount > 0 ? ReadStatus._UNREAD : ReadStatus._READ;
    }

    public static SendStatus getSendStatusFromMessage(AIMMessage message) {
        // A null message, and any status other than sent or failed, maps to sending.
        AIMMsgSendStatus status = message != null ? message.status : null;
        if (status == AIMMsgSendStatus.SEND_STATUS_SENT_SUCCESS) {
            return SendStatus._SEND_SUCCESS;
        }
        return status == AIMMsgSendStatus.SEND_STATUS_SEND_FAIL ? SendStatus._SEND_FAILED : SendStatus._SEND_ING;
    }
}
