/*
 * Binds a video row exactly like an image row, since nothing here overrides ImageChattingItem. The
 * message content is loaded into the picture view, and a tap opens that same content in the
 * gallery.
 */
package com.alibaba.hermes.im.model.impl;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;

import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.openatm.model.ImMessage;

/**
 * A video message row: its cover picture.
 */
public class VideoChattingItem extends ImageChattingItem {

    public VideoChattingItem(Context context, ImMessage data, int type, PresenterChat presenterChat, PageTrackInfo pageInfo,
                             boolean showAvatar) {
        super(context, data, type, presenterChat, pageInfo, showAvatar);
    }
}
