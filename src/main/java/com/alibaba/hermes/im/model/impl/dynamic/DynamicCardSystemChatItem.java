/*
 * A system-card row item that behaves as DynamicCardDefaultChatItem and also holds one card
 * address string, set and read through a plain setter and getter.
 */
package com.alibaba.hermes.im.model.impl.dynamic;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;

import androidx.annotation.NonNull;

import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.openatm.model.ImMessage;

/**
 * A dynamic card sent by the system, with the address of the card it shows.
 */
public class DynamicCardSystemChatItem extends DynamicCardDefaultChatItem {

    /**
     * Null until setCardUrl is called, because the constructor does not set it.
     */
    private String mCardUrl;

    public DynamicCardSystemChatItem(Context context, ImMessage data, int position, @NonNull PresenterChat presenterChat,
                                     PageTrackInfo pageTrackInfo, boolean isChatHistory) {
        super(context, data, position, presenterChat, pageTrackInfo, isChatHistory);
    }

    public void setCardUrl(String cardUrl) {
        mCardUrl = cardUrl;
    }

    public String getCardUrl() {
        return mCardUrl;
    }
}
