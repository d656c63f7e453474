package com.alibaba.hermes.im.model.impl;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;

import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.openatm.model.ImMessage;

/**
 * A sent text row written through input translation, with the source text under it.
 */
public class TextSendTranslateChatItem extends BaseTextChattingItem {

    public TextSendTranslateChatItem(Context context, ImMessage data, int type, PresenterChat presenterChat, PageTrackInfo pageInfo,
            boolean showAvatar) {
        super(context, data, type, presenterChat, pageInfo, showAvatar);
    }

    @Override
    boolean showsTranslation() {
        return true;
    }
}
