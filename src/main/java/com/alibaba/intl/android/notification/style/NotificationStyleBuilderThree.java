package com.alibaba.intl.android.notification.style;

import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.alibaba.intl.android.notification.builder.NotificationStyleBuilder;

import java.util.List;

/**
 * Small image style: the first image as the large icon beside the text.
 */
public class NotificationStyleBuilderThree extends NotificationStyleBuilder {

    @Override
    public void applyStyle(NotificationCompat.Builder builder, List<Bitmap> images) {
        if (images == null || images.isEmpty()) {
            return;
        }
        builder.setLargeIcon(images.get(0));
    }
}
