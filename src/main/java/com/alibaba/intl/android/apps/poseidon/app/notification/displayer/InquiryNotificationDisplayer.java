package com.alibaba.intl.android.apps.poseidon.app.notification.displayer;

import android.content.Context;

import com.alibaba.intl.android.notification.INotificationManager;
import com.alibaba.intl.android.notification.pojo.PushMessage;

/**
 * Inquiry pushes (a supplier's reply and the like): one notification at a time, grouped as
 * "inquiry"; tapping it opens the push's link (its SC) through the market notification dispatcher,
 * which also marks the push read.
 */
public class InquiryNotificationDisplayer extends CommonNotificationDisplayer {

    public static final int INQUIRY_NOTIFY_ID = 0x1002;

    public InquiryNotificationDisplayer(Context context, INotificationManager manager) {
        super(context, manager);
    }

    @Override
    public int getId(PushMessage message) {
        return INQUIRY_NOTIFY_ID;
    }

    @Override
    public String getGroupName(PushMessage message) {
        return "inquiry";
    }
}
