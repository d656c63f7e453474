package com.alibaba.hermes.im.sdk.pojo;

/**
 * The chat service's facts about chat partners, one entry per partner asked.
 */
public class TargetChatInfos {

    public java.util.List<ChatInfo> object;

    /** One partner: whether he is an IFM account. */
    public static class ChatInfo {
        public String aliId;
        public boolean ifm;
    }
}
