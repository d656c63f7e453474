package com.alibaba.hermes.im.model.impl;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;
import android.view.View;

import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.intl.android.picture.widget.LoadableImageView;
import com.alibaba.openatm.model.ImMessage;

/**
 * An image message row: the picture at the message's address.
 */
public class ImageChattingItem extends ContactsChattingItem {

    public ImageChattingItem(Context context, ImMessage data, int type, PresenterChat presenterChat, PageTrackInfo pageInfo,
                             boolean showAvatar) {
        super(context, data, type, presenterChat, pageInfo, showAvatar);
    }

    @Override
    public void onBindView(View nativeView, ImMessage message, boolean isSend) {
        if (nativeView instanceof LoadableImageView) {
            ((LoadableImageView) nativeView).load(message.getMessageElement().content());
        }
    }
}
