package com.alibaba.intl.android.notification;

import android.app.Notification;

import com.alibaba.intl.android.notification.builder.NotificationBuilder;

/**
 * Posts a notification built by a {@link NotificationBuilder}, using the builder's id and tag.
 */
public interface INotificationManager {

    void notifyNotification(Notification notification, NotificationBuilder builder);
}
