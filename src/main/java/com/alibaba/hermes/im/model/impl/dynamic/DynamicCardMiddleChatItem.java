package com.alibaba.hermes.im.model.impl.dynamic;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;

import androidx.annotation.NonNull;

import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.openatm.model.ImMessage;

/**
 * A dynamic card shown in the middle of the chat (no side of its own).
 */
public class DynamicCardMiddleChatItem extends DynamicCardDefaultChatItem {

    public DynamicCardMiddleChatItem(Context context, ImMessage data, int position, @NonNull PresenterChat presenterChat,
                                     PageTrackInfo pageTrackInfo, boolean isChatHistory) {
        super(context, data, position, presenterChat, pageTrackInfo, isChatHistory);
    }
}
