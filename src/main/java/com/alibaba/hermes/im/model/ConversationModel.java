package com.alibaba.hermes.im.model;

import androidx.annotation.NonNull;

/**
 * One row of a conversation list: its id, the partner's ali id and the order of rows (pinned
 * conversations first, then the most recently changed).
 */
public abstract class ConversationModel implements Comparable<ConversationModel> {

    public abstract String getId();

    public abstract String getTargetAliId();

    public abstract long getModifyTime();

    public abstract boolean isTop();

    @Override
    public int compareTo(@NonNull ConversationModel other) {
        if (isTop() != other.isTop()) {
            return isTop() ? -1 : 1;
        }
        return Long.compare(other.getModifyTime(), getModifyTime());
    }
}
