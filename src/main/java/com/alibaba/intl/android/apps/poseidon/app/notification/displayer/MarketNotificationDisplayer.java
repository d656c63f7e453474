package com.alibaba.intl.android.apps.poseidon.app.notification.displayer;

import android.content.Context;

import com.alibaba.intl.android.notification.INotificationManager;
import com.alibaba.intl.android.notification.pojo.PushMessage;

/**
 * Marketing pushes ("icbu_sc_market_push"): a notification slot and group of their own; a tap opens the link through the market notification dispatcher.
 */
public class MarketNotificationDisplayer extends CommonNotificationDisplayer {

    public static final int MARKET_NOTIFY_ID = 0x1003;

    public MarketNotificationDisplayer(Context context, INotificationManager manager) {
        super(context, manager);
    }

    @Override
    public int getId(PushMessage message) {
        return MARKET_NOTIFY_ID;
    }

    @Override
    public String getGroupName(PushMessage message) {
        return "market";
    }
}
