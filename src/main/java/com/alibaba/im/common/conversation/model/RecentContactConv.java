package com.alibaba.im.common.conversation.model;

/**
 * A recent conversation reduced to its peer: the peer's ali id, the chat token to reach the peer
 * and the conversation's last modify time.
 */
public class RecentContactConv {
    public String targetAliId;
    public String chatToken;
    public long modifyTime;

    public RecentContactConv(String targetAliId, String chatToken, long modifyTime) {
        this.targetAliId = targetAliId;
        this.chatToken = chatToken;
        this.modifyTime = modifyTime;
    }
}
