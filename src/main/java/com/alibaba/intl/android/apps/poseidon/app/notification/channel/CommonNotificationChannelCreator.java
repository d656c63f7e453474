package com.alibaba.intl.android.apps.poseidon.app.notification.channel;

import android.app.NotificationManager;
import android.content.Context;

import com.alibaba.intl.android.notification.channel.NotificationChannelProcessor;
import com.alibaba.intl.android.notification.displayer.NotificationDisplayer;
import com.galnetra.android.app.R;

/**
 * The channel of general pushes (and of every push type without a displayer of its own).
 */
public class CommonNotificationChannelCreator {

    public static final String CHANNEL_ID = "common-push";

    private final Context mContext;
    private final NotificationDisplayer mDisplayer;

    public CommonNotificationChannelCreator(Context context, NotificationDisplayer displayer) {
        mContext = context;
        mDisplayer = displayer;
    }

    /** Adds the channel to the processor and posts the displayer's notifications in it. */
    public void registerNotificationChannel(NotificationChannelProcessor processor) {
        processor.addChannel(CHANNEL_ID, mContext.getString(R.string.notification_channel_common), NotificationManager.IMPORTANCE_DEFAULT);
        mDisplayer.setChannelId(CHANNEL_ID);
    }
}
