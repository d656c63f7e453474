package com.alibaba.hermes.im.model.impl.dynamic;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;

import com.alibaba.hermes.im.model.ChattingMultiItem;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.openatm.model.ImMessage;

/**
 * A dynamic card row shown in the middle of the chat ("fb_card_middle"): the card, then the translate action.
 */
public class DynamicCardMiddleChatType extends DynamicCardDefaultChatType {

    public DynamicCardMiddleChatType() {
        super("fb_card_middle");
    }

    @Override
    public ChattingMultiItem<ImMessage> convertDataToItemView(Context context, ImMessage message, PresenterChat presenterChat,
                                                             boolean isUserVisible, PageTrackInfo pageTrackInfo) {
        return new DynamicCardMiddleChatItem(context, message, getType(), presenterChat, pageTrackInfo, false);
    }
}
