/*
 * Binds a text reply row through BaseTextChattingItem, with the translation line switched on.
 */
package com.alibaba.hermes.im.model.impl;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;

import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.openatm.model.ImMessage;

/**
 * A text reply row with its translation.
 */
public class TextWithReplyWithTranslateChattingItem extends BaseTextChattingItem {

    public TextWithReplyWithTranslateChattingItem(Context context, ImMessage data, int type, PresenterChat presenterChat, PageTrackInfo pageInfo,
            boolean showAvatar) {
        super(context, data, type, presenterChat, pageInfo, showAvatar);
    }

    /**
     * Returning true makes onBindView fetch the cached translation of the message and show it
     * under the reply text when its content is non-empty.
     */
    @Override
    boolean showsTranslation() {
        return true;
    }
}
