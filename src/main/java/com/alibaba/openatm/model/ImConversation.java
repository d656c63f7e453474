package com.alibaba.openatm.model;

import java.util.Map;

/**
 * A conversation of the signed-in account (selfAliId) with another user: its place in the list
 * (top, modify time), unread count, mute, draft and latest message.
 */
public interface ImConversation extends ImBaseModel {

    enum ImConversationType {
        P2P(1),
        GROUP(2);

        private final int value;

        ImConversationType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The conversation id (cId). */
    String getId();

    String getSelfAliId();

    ImUser getUser();

    /**
     * @return the business extension stored with the conversation, null when none
     */
    Map<String, String> getExtension();

    /**
     * @return the extension this user alone keeps on the conversation, null when it has none
     */
    Map<String, String> getUserExtension();

    /** Values this device keeps with the conversation (never sent). */
    Map<String, String> getLocalExt();

    long getModifyTime();

    boolean isTop();

    boolean isMute();

    int getUnreadNum();

    /** Same count as getUnreadNum. */
    default int getUnreadCount() {
        return getUnreadNum();
    }

    String getDraftContent();

    ImMessage getLatestMessage();

    /** Whether a message was ever exchanged (the list leaves empty conversations out). */
    default boolean hasLastMsg() {
        return getLatestMessage() != null;
    }
}
