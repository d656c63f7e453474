package com.alibaba.intl.android.notification;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Posts notifications through the system notification manager of the context last attached.
 */
public class NotificationService {

    private Context mContext;

    public NotificationService(Context context) {
        attachContext(context);
    }

    public void attachContext(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public boolean notify(int id, Notification notification) {
        return notify(null, id, notification);
    }

    /**
     * @return false when the notification could not be posted (no context, notifications not
     * permitted, or the system refused it)
     */
    public boolean notify(String tag, int id, Notification notification) {
        if (mContext == null || notification == null) {
            return false;
        }
        try {
            NotificationManagerCompat.from(mContext).notify(tag, id, notification);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
