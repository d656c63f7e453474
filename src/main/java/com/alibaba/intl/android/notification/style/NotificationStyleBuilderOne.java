package com.alibaba.intl.android.notification.style;

import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.alibaba.intl.android.notification.builder.NotificationStyleBuilder;

import java.util.List;

/**
 * Image style: the first image as the expanded picture and as the large icon.
 */
public class NotificationStyleBuilderOne extends NotificationStyleBuilder {

    @Override
    public void applyStyle(NotificationCompat.Builder builder, List<Bitmap> images) {
        if (images == null || images.isEmpty()) {
            return;
        }
        builder.setLargeIcon(images.get(0));
        builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(images.get(0)));
    }
}
