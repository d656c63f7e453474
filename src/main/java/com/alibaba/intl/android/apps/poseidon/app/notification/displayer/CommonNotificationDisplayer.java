package com.alibaba.intl.android.apps.poseidon.app.notification.displayer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.intl.android.notification.INotificationManager;
import com.alibaba.intl.android.notification.NotificationRoute;
import com.alibaba.intl.android.notification.displayer.NotificationDisplayer;
import com.alibaba.intl.android.notification.pojo.PushMessage;

/**
 * General pushes ("common-push", and every push type no other displayer takes): one notification
 * at a time, grouped as "common"; tapping it opens the push's link (its SC) through the market
 * notification dispatcher, which also marks the push read.
 */
public class CommonNotificationDisplayer extends NotificationDisplayer {

    public static final int COMMON_NOTIFY_ID = 0x1004;

    private static final String DISPATCHER = "com.galnetra.android.app.activity.ActivityMarketNotificationDispatcher";

    public CommonNotificationDisplayer(Context context, INotificationManager manager) {
        super(context, manager);
    }

    @Override
    public NotificationRoute buildNotificationTargetRoute(Context context, PushMessage message, String fromExt) {
        return new NotificationRoute(message.exts != null ? message.exts.SC : null);
    }

    @Override
    public int getId(PushMessage message) {
        return COMMON_NOTIFY_ID;
    }

    @Override
    public String getGroupName(PushMessage message) {
        return "common";
    }

    /** Null (nothing shown) when the push carries no link. */
    @Override
    public PendingIntent getPendingIntent(Context context, PushMessage message, String fromExt) {
        String url = buildNotificationTargetRoute(context, message, fromExt).url;
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Intent intent = new Intent().setClassName(context, DISPATCHER)
                .putExtra("intent_extra_short_link_wrap_intent", url)
                .putExtra("msgType", getGroupName(message))
                .putExtra("tag", message.getMsgTag())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, getId(message), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
