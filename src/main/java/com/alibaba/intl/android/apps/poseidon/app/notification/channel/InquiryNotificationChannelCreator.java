package com.alibaba.intl.android.apps.poseidon.app.notification.channel;

import android.app.NotificationManager;
import android.content.Context;

import com.alibaba.intl.android.notification.channel.NotificationChannelProcessor;
import com.alibaba.intl.android.notification.displayer.NotificationDisplayer;
import com.galnetra.android.app.R;

/**
 * The channel of inquiry pushes (a supplier answered): high importance, they pop up.
 */
public class InquiryNotificationChannelCreator {

    public static final String CHANNEL_ID = "icbu_sc_feedback_msg_push";

    private final Context mContext;
    private final NotificationDisplayer mDisplayer;

    public InquiryNotificationChannelCreator(Context context, NotificationDisplayer displayer) {
        mContext = context;
        mDisplayer = displayer;
    }

    /** Adds the channel to the processor and posts the displayer's notifications in it. */
    public void registerNotificationChannel(NotificationChannelProcessor processor) {
        processor.addChannel(CHANNEL_ID, mContext.getString(R.string.notification_channel_inquiry), NotificationManager.IMPORTANCE_HIGH);
        mDisplayer.setChannelId(CHANNEL_ID);
    }
}
