/*
 * Binds a text row through BaseTextChattingItem, with the translation line switched on.
 */
package com.alibaba.hermes.im.model.impl;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;

import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.openatm.model.ImMessage;

/**
 * A received text row with its translation under the text.
 */
public class TextWithTranslateChattingItem extends BaseTextChattingItem {

    public TextWithTranslateChattingItem(Context context, ImMessage data, int type, PresenterChat presenterChat, PageTrackInfo pageInfo,
            boolean showAvatar) {
        super(context, data, type, presenterChat, pageInfo, showAvatar);
    }

    /**
     * Returning true makes onBindView fetch the cached translation of the message and show it
     * under the text when its content is non-empty.
     */
    @Override
    boolean showsTranslation() {
        return true;
    }
}
