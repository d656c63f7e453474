package com.alibaba.hermes.im.model.impl.inquiry;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;

import com.alibaba.hermes.im.model.impl.ContactsChattingItem;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.openatm.model.ImMessage;

/**
 * The rows drawn from a message's business data (system and card messages with actions).
 */
public abstract class AbsIcbuChattingItem extends ContactsChattingItem {

    public AbsIcbuChattingItem(Context context, ImMessage data, int type, PresenterChat presenterChat, PageTrackInfo pageInfo,
                               boolean showAvatar) {
        super(context, data, type, presenterChat, pageInfo, showAvatar);
    }
}
