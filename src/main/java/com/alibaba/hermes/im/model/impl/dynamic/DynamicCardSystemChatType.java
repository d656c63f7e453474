/*
 * Registers the "fb_card_system" row type and reuses the default card's bubble layout from its
 * parent, turning each message into a DynamicCardSystemChatItem.
 */
package com.alibaba.hermes.im.model.impl.dynamic;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;

import com.alibaba.hermes.im.model.ChattingMultiItem;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.openatm.model.ImMessage;

/**
 * A dynamic card row sent by the system ("fb_card_system"): the card, then the translate action.
 */
public class DynamicCardSystemChatType extends DynamicCardDefaultChatType {

    public DynamicCardSystemChatType() {
        super("fb_card_system");
    }

    @Override
    public ChattingMultiItem<ImMessage> convertDataToItemView(Context context, ImMessage message, PresenterChat presenterChat,
                                                             boolean isUserVisible, PageTrackInfo pageTrackInfo) {
        // The item is built with this type's own string and is never marked as chat history.
        return new DynamicCardSystemChatItem(context, message, getType(), presenterChat, pageTrackInfo, false);
    }
}
