package com.alibaba.openatm.model;

import androidx.annotation.NonNull;

import java.io.Serializable;

/**
 * Who a message goes to: the self and target ali ids, the conversation id once known and the
 * chat token that lets a stranger be written to. Serializable: the gallery's image actions keep
 * their chat's target and travel in an intent.
 */
public class ImTarget implements Serializable {
    public String selfAliId;
    public String aliId;
    public String conversationId;
    public String chatToken;
    /** the target's login id */
    public String loginId;
    private String selfLoginId;

    public static ImTarget create(String selfAliId, String targetAliId, String cId) {
        return create(selfAliId, targetAliId, cId, null);
    }

    public static ImTarget create(String selfAliId, String targetAliId, String cId, String chatToken) {
        ImTarget target = new ImTarget();
        target.selfAliId = selfAliId;
        target.aliId = targetAliId;
        target.conversationId = cId;
        target.chatToken = chatToken;
        return target;
    }

    public String getSelfAliId() {
        return selfAliId;
    }

    public void setSelfAliId(String selfAliId) {
        this.selfAliId = selfAliId;
    }

    public String getTargetAliId() {
        return aliId;
    }

    public String getCId() {
        return conversationId;
    }

    public void setCId(String cId) {
        this.conversationId = cId;
    }

    public String getSelfLoginId() {
        return selfLoginId;
    }

    public ImTarget setSelfLoginId(String selfLoginId) {
        this.selfLoginId = selfLoginId;
        return this;
    }

    public String getTargetLoginId() {
        return loginId;
    }

    public ImTarget setTargetLoginId(String targetLoginId) {
        this.loginId = targetLoginId;
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        return "ImTarget{self=" + selfAliId + ",target=" + aliId + ",cId=" + conversationId + "}";
    }
}
