package com.alibaba.intl.android.notification;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Small helpers around the system notification manager.
 */
public class NotificationUtils {

    /**
     * Removes the shown notification with this id (posted without a tag); failures are ignored.
     */
    public static void cleanNotification(Context context, int id) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(id);
            }
        } catch (Throwable ignore) {
        }
    }
}
