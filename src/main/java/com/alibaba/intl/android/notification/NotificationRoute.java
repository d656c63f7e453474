package com.alibaba.intl.android.notification;

/**
 * Where a notification leads when tapped: the in-app route address.
 */
public class NotificationRoute {

    public final String url;

    public NotificationRoute(String url) {
        this.url = url;
    }
}
