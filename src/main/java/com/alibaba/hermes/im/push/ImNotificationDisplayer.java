package com.alibaba.hermes.im.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.intl.android.notification.INotificationManager;
import com.alibaba.intl.android.notification.NotificationRoute;
import com.alibaba.intl.android.notification.PushTrackUtils;
import com.alibaba.intl.android.notification.displayer.NotificationDisplayer;
import com.alibaba.intl.android.notification.pojo.PushMessage;

/**
 * Chat message pushes ("ali_trade_manager"): one notification slot for all chat messages, grouped
 * as "im"; a tap opens the push's link (the chat link, enalibaba://messageMain?f=..&t=..) inside
 * the app, through the tracking trampoline.
 */
public class ImNotificationDisplayer extends NotificationDisplayer {

    public static final int IM_MESSAGE_NOTIFY_ID = 0x1001;

    public ImNotificationDisplayer(Context context, INotificationManager manager) {
        super(context, manager);
    }

    @Override
    public NotificationRoute buildNotificationTargetRoute(Context context, PushMessage message, String fromExt) {
        return new NotificationRoute(message.exts != null ? message.exts.SC : null);
    }

    @Override
    public int getId(PushMessage message) {
        return IM_MESSAGE_NOTIFY_ID;
    }

    @Override
    public String getGroupName(PushMessage message) {
        return "im";
    }

    /** Null (nothing shown) when the push carries no link. */
    @Override
    public PendingIntent getPendingIntent(Context context, PushMessage message, String fromExt) {
        String url = buildNotificationTargetRoute(context, message, fromExt).url;
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Intent landing = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setPackage(context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PushTrackUtils.buildAnalyticPendingIntent(context, landing, fromExt,
                message.getMsgTag(), false, message.exts);
    }
}
