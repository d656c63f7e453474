package com.alibaba.intl.android.apps.poseidon.app.notification.displayer;

import android.content.Context;

import com.alibaba.intl.android.notification.INotificationManager;
import com.alibaba.intl.android.notification.pojo.PushMessage;

/**
 * System action pushes ("system_action"): a notification slot and group of their own; a tap opens the link through the market notification dispatcher.
 */
public class SystemActionNotificationDisplayer extends CommonNotificationDisplayer {

    public static final int SYSTEM_ACTION_NOTIFY_ID = 0x1005;

    public SystemActionNotificationDisplayer(Context context, INotificationManager manager) {
        super(context, manager);
    }

    @Override
    public int getId(PushMessage message) {
        return SYSTEM_ACTION_NOTIFY_ID;
    }

    @Override
    public String getGroupName(PushMessage message) {
        return "system";
    }
}
