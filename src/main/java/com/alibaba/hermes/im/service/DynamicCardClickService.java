package com.alibaba.hermes.im.service;

import android.content.Context;

import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.intl.android.freeblock.event.FbEventData;
import com.alibaba.openatm.model.ImMessage;

/**
 * A business that takes over all clicks on dynamic cards in the chat (seller side).
 */
public interface DynamicCardClickService {

    void onCardClick(Context context, FbEventData eventData, int bizCardType, ImMessage message, PresenterChat presenterChat);

    /** The business's server clock (epoch ms); 0 or less when it has none. */
    long getServerTime();
}
