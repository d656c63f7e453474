/*
 * Binds a text row that replies to another message exactly as BaseTextChattingItem does.
 * showsTranslation stays false, so only the reply text is drawn.
 */
package com.alibaba.hermes.im.model.impl;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;

import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.openatm.model.ImMessage;

/**
 * A text row that replies to another message.
 */
public class TextWithReplyChattingItem extends BaseTextChattingItem {

    public TextWithReplyChattingItem(Context context, ImMessage data, int type, PresenterChat presenterChat, PageTrackInfo pageInfo,
            boolean showAvatar) {
        super(context, data, type, presenterChat, pageInfo, showAvatar);
    }
}
