// Stand-in for the IM PaaS SDK's (DingTalk AIM) stored message.
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSUserId;

import java.util.ArrayList;
import java.util.HashMap;

public final class AIMMessage {
    public String cid;
    /** Server message id; empty until the message is stored on the other side. */
    public String mid;
    /** Client id of a message this client sent. */
    public String localid;
    public DPSUserId sender;
    public ArrayList<DPSUserId> receivers = new ArrayList<>();
    public long createdAt;
    public AIMMsgContent content;
    public HashMap<String, String> extension = new HashMap<>();
    public HashMap<String, String> localExtension = new HashMap<>();
    public AIMMsgBizInfo bizInfo;
    public boolean isRecall;
    public AIMMsgRecallFeature recallFeature;
    /** Whether every receiver has read the message. */
    public boolean isRead;
    public int unreadCount;
    public AIMMsgSendStatus status = AIMMsgSendStatus.SEND_STATUS_SENT_SUCCESS;

    public String getCid() {
        return cid;
    }

    public String getMid() {
        return mid;
    }

    public String getLocalid() {
        return localid;
    }

    public DPSUserId getSender() {
        return sender;
    }

    public ArrayList<DPSUserId> getReceivers() {
        return receivers;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public boolean getIsRecall() {
        return isRecall;
    }

    public AIMMsgRecallFeature getRecallFeature() {
        return recallFeature;
    }

    public AIMMsgSendStatus getStatus() {
        return status;
    }

    public AIMMsgContent getContent() {
        return content;
    }

    public HashMap<String, String> getExtension() {
        return extension;
    }

    public HashMap<String, String> getLocalExtension() {
        return localExtension;
    }

    public AIMMsgBizInfo getBizInfo() {
        return bizInfo;
    }
}
