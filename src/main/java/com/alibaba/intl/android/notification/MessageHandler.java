package com.alibaba.intl.android.notification;

import android.content.Context;

import com.alibaba.intl.android.notification.pojo.PushObject;

/**
 * Handles a tapped push of the message types it is registered for in {@link PushCenter}.
 */
public interface MessageHandler {

    /**
     * @return true when the message was handled
     */
    boolean handleMessage(Context context, PushObject message);
}
