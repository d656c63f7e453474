/*
 * Produces the picture rows for both image and video messages. The flag given at construction
 * picks the schema and whether each item is a VideoChattingItem or an ImageChattingItem. The
 * bubble content is a square image view of fixed size.
 */
package com.alibaba.hermes.im.model.impl;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.hermes.im.model.ChattingMultiItem;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.intl.android.picture.widget.LoadableImageView;
import com.alibaba.openatm.model.ImMessage;

/**
 * The picture rows: an image ("_default_schema_image") or a video's cover ("_default_schema_video").
 */
public class MediaChattingType extends ContactChattingType {

    private final boolean mVideo;

    public MediaChattingType(boolean video) {
        super(video ? "_default_schema_video" : "_default_schema_image");
        mVideo = video;
    }

    @Override
    protected View newContentView(Context context, ViewGroup bubble) {
        LoadableImageView imageView = new LoadableImageView(context);
        // 160 dp turned into pixels; at density 2.0 that gives a 320 by 320 square, which
        // CENTER_CROP fills by cropping the longer side of the picture.
        int size = Math.round(160 * context.getResources().getDisplayMetrics().density);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    @Override
    public ChattingMultiItem<ImMessage> convertDataToItemView(Context context, ImMessage message, PresenterChat presenterChat,
                                                             boolean isUserVisible, PageTrackInfo pageTrackInfo) {
        // Both item kinds are made with the avatar shown.
        return mVideo ? new VideoChattingItem(context, message, getType(), presenterChat, pageTrackInfo, true)
                : new ImageChattingItem(context, message, getType(), presenterChat, pageTrackInfo, true);
    }
}
