package com.alibaba.intl.android.notification.builder;

import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import java.util.List;

/**
 * Gives a notification one of the registered looks, using the images of the push.
 */
public abstract class NotificationStyleBuilder {

    /**
     * @param images the loaded images of the push, in order; may be empty
     */
    public abstract void applyStyle(NotificationCompat.Builder builder, List<Bitmap> images);

    /**
     * Makes a new style builder for each notification.
     */
    public interface Builder {
        NotificationStyleBuilder build();
    }
}
