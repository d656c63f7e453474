/*
 * An eagerly created singleton that forwards the push that opened the app to the listener set
 * last; with no listener set, the report is dropped.
 */
package com.alibaba.intl.android.notification;

/**
 * Passes the push that opened the app on to the listener set at start-up.
 */
public class NotificationActivityIdManager {

    private static final NotificationActivityIdManager INSTANCE = new NotificationActivityIdManager();
    private NotificationActivityIdListener mListener;

    public static NotificationActivityIdManager getInstance() {
        return INSTANCE;
    }

    public void setNotificationActivityIdListener(NotificationActivityIdListener listener) {
        mListener = listener;
    }

    public void savePushActivityId(String messageType, String activityIdName, String activityId) {
        // Read once into a local, so a listener cleared between the check and the call is never
        // dereferenced as null.
        NotificationActivityIdListener listener = mListener;
        if (listener != null) {
            listener.savePushActivityId(messageType, activityIdName, activityId);
        }
    }
}
