package com.alibaba.intl.android.notification.pojo;

import com.alibaba.intl.android.notification.PushTrackUtils;

/**
 * The tracking names of a push shown as a system notification: the page its events are sent to
 * and the "param" values of its arrive and display events, which name the push type.
 */
public class PushNotificationMessage {

    public String pageName;
    public String arrive;
    public String display;

    public static PushNotificationMessage build(String type, PushMessage pushMessage) {
        PushNotificationMessage message = new PushNotificationMessage();
        message.pageName = PushTrackUtils.NOTIFICATION_TRACK_PAGENAME;
        message.arrive = type + "_arrive";
        message.display = type + "_display";
        return message;
    }
}
