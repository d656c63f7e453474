/*
 * Shows an image message by loading its content, taken as the picture's address, into the
 * LoadableImageView that MediaChattingType makes. A tap opens that same address as a one-picture
 * gallery, with the save action bound to the chat's target.
 */
package com.alibaba.hermes.im.model.impl;

import android.alibaba.image.base.ImageRouteInterface;
import android.alibaba.image.sdk.pojo.CacheFile;
import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;
import android.view.View;

import com.alibaba.hermes.im.model.NormalImageActionProvider;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.intl.android.picture.widget.LoadableImageView;
import com.alibaba.openatm.model.ImMessage;

import java.util.ArrayList;

/**
 * An image message row: the picture at the message's address; a tap opens it in the gallery,
 * whose long-press menu offers saving it to the cloud drive (NormalImageActionProvider).
 */
public class ImageChattingItem extends ContactsChattingItem {

    public ImageChattingItem(Context context, ImMessage data, int type, PresenterChat presenterChat, PageTrackInfo pageInfo,
                             boolean showAvatar) {
        super(context, data, type, presenterChat, pageInfo, showAvatar);
    }

    @Override
    public void onBindView(View nativeView, ImMessage message, boolean isSend) {
        // A view of any other type is left as it is.
        if (nativeView instanceof LoadableImageView) {
            ((LoadableImageView) nativeView).load(message.getMessageElement().content());
        }
    }

    @Override
    public void onSingleTap(View view) {
        String url = mMessage.getMessageElement().content();
        // The gallery entry uses the same address both as its uri and as its full-size image.
        CacheFile file = new CacheFile();
        file.setUri(url);
        file.setFullImageUrl(url);
        ArrayList<CacheFile> files = new ArrayList<>();
        files.add(file);
        ArrayList<NormalImageActionProvider> providers = new ArrayList<>();
        providers.add(new NormalImageActionProvider(mPresenterChat.getImTarget()));
        // Start index 0 opens the only picture in the list.
        ImageRouteInterface.getInstance().startGalleryBrowserExtWithProviders(mContext, files, providers, 0, false);
    }
}
