package com.alibaba.hermes.im.push;

import android.app.NotificationManager;
import android.content.Context;

import com.alibaba.intl.android.notification.channel.NotificationChannelProcessor;
import com.alibaba.intl.android.notification.displayer.NotificationDisplayer;
import com.galnetra.android.app.R;

/**
 * The channel of chat message pushes ("ali_trade_manager", the id the push presenter posts chat notifications in): high importance. The chat pushes that arrive through Google's channel share it.
 */
public class ImNotificationChannelCreator {

    public static final String CHANNEL_ID = "ali_trade_manager";

    private final Context mContext;
    private final NotificationDisplayer mDisplayer;

    public ImNotificationChannelCreator(Context context, NotificationDisplayer displayer) {
        mContext = context;
        mDisplayer = displayer;
    }

    /** Adds the channel to the processor and posts the displayer's notifications in it. */
    public void registerNotificationChannel(NotificationChannelProcessor processor) {
        processor.addChannel(CHANNEL_ID, mContext.getString(R.string.notification_channel_im), NotificationManager.IMPORTANCE_HIGH);
        mDisplayer.setChannelId(CHANNEL_ID);
    }
}
