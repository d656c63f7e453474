package com.alibaba.intl.android.apps.poseidon.app.notification.displayer;

import android.content.Context;

import com.alibaba.hermes.im.push.ImNotificationDisplayer;
import com.alibaba.intl.android.notification.INotificationManager;

/**
 * Chat pushes that arrive through Google's push channel ("icbu_sc_tradeManager_push"): shown as the
 * chat pushes are, in the chat notification slot.
 */
public class GcmPushImNotificationDisplayer extends ImNotificationDisplayer {

    public GcmPushImNotificationDisplayer(Context context, INotificationManager manager) {
        super(context, manager);
    }
}
