package com.alibaba.intl.android.notification;

/**
 * Told which push (message type and activity id) opened the app.
 */
public interface NotificationActivityIdListener {

    void cleanPushActivityId();

    void savePushActivityId(String messageType, String activityIdName, String activityId);
}
