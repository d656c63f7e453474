package com.alibaba.hermes.im.model.impl;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;

import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.openatm.model.ImMessage;

/**
 * A reply row: the reply text (the quoted message is shown by the reply bar when replying).
 */
public class ReplyChattingItem extends BaseTextChattingItem {

    public ReplyChattingItem(Context context, ImMessage data, int type, PresenterChat presenterChat, PageTrackInfo pageInfo,
            boolean showAvatar) {
        super(context, data, type, presenterChat, pageInfo, showAvatar);
    }
}
