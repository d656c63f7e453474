package com.alibaba.hermes.im.push;

import android.content.Context;

import com.alibaba.intl.android.notification.INotificationManager;

/**
 * Chat pushes sent while the app is in the foreground ("ali_trade_manager_in_app"): shown as the
 * chat pushes are, in the chat notification slot.
 */
public class ImInAppNotificationDisplayer extends ImNotificationDisplayer {

    public ImInAppNotificationDisplayer(Context context, INotificationManager manager) {
        super(context, manager);
    }
}
