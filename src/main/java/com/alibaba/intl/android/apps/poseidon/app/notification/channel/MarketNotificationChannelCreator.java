/*
 * Registers the marketing push channel. registerNotificationChannel adds it to the processor under
 * its localized name at default importance, then points the displayer at the same id so its
 * notifications post there.
 */
package com.alibaba.intl.android.apps.poseidon.app.notification.channel;

import android.app.NotificationManager;
import android.content.Context;

import com.alibaba.intl.android.notification.channel.NotificationChannelProcessor;
import com.alibaba.intl.android.notification.displayer.NotificationDisplayer;
import com.galnetra.android.app.R;

/**
 * The channel of marketing pushes.
 */
public class MarketNotificationChannelCreator {

    /**
     * The displayer and the channel must share this id, which is why both calls below read this
     * one constant.
     */
    public static final String CHANNEL_ID = "icbu_sc_market_push";

    private final Context mContext;
    private final NotificationDisplayer mDisplayer;

    public MarketNotificationChannelCreator(Context context, NotificationDisplayer displayer) {
        mContext = context;
        mDisplayer = displayer;
    }

    /** Adds the channel to the processor and posts the displayer's notifications in it. */
    public void registerNotificationChannel(NotificationChannelProcessor processor) {
        processor.addChannel(CHANNEL_ID, mContext.getString(R.string.notification_channel_market), NotificationManager.IMPORTANCE_DEFAULT);
        mDisplayer.setChannelId(CHANNEL_ID);
    }
}
