/*
 * Adapts one IM engine conversation to the list row contract, so that ConversationModel's order
 * (pinned first, then the newest change) works on engine data. Every getter also works on a null
 * conversation.
 */
package com.alibaba.hermes.im.model.impl;

import androidx.annotation.Nullable;

import com.alibaba.hermes.im.model.ConversationModel;
import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.model.ImUser;

/**
 * A conversation-list row over one IM engine conversation.
 */
public class ImConversationModel extends ConversationModel {

    private final ImConversation mImConversation;

    public ImConversationModel(ImConversation imConversation) {
        mImConversation = imConversation;
    }

    @Nullable
    public ImConversation getImConversation() {
        return mImConversation;
    }

    @Override
    public String getId() {
        return mImConversation == null ? null : mImConversation.getId();
    }

    @Override
    public String getTargetAliId() {
        ImUser user = mImConversation == null ? null : mImConversation.getUser();
        return user == null ? null : user.getAliId();
    }

    @Override
    public long getModifyTime() {
        // A null conversation counts as time 0 and unpinned, so it sorts after every pinned row
        // and after unpinned rows with later times; for example, a row at 200 comes before one at
        // 0.
        return mImConversation == null ? 0 : mImConversation.getModifyTime();
    }

    @Override
    public boolean isTop() {
        return mImConversation != null && mImConversation.isTop();
    }
}
