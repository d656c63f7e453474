/*
 * Gives rows of schema _default_schema_text_translate the text bubble of TextChattingType. Each
 * row is bound by TextWithTranslateChattingItem, whose showsTranslation is true, so the cached
 * translation appears under the text.
 */
package com.alibaba.hermes.im.model.impl;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;

import com.alibaba.hermes.im.model.ChattingMultiItem;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.openatm.model.ImMessage;

/**
 * The text row with its translation ("_default_schema_text_translate").
 */
public class TextWithTranslateChattingType extends TextChattingType {

    public TextWithTranslateChattingType() {
        super("_default_schema_text_translate");
    }

    @Override
    public ChattingMultiItem<ImMessage> convertDataToItemView(Context context, ImMessage message, PresenterChat presenterChat,
                                                             boolean isUserVisible, PageTrackInfo pageTrackInfo) {
        // Replaces the inherited factory, which for this schema would make a TextChattingItem with
        // no translation line.
        return new TextWithTranslateChattingItem(context, message, getType(), presenterChat, pageTrackInfo, true);
    }
}
