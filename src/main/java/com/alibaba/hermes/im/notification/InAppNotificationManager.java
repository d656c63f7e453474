package com.alibaba.hermes.im.notification;

import android.content.Context;

/**
 * In-app chat notifications: while the app is in the foreground, chat pushes are posted under the
 * in-app push type. init keeps the application context they are shown from.
 */
public class InAppNotificationManager {

    private static final InAppNotificationManager INSTANCE = new InAppNotificationManager();

    private Context mContext;

    public static InAppNotificationManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Whether a chat push that arrives while the app is in the foreground goes out as an in-app
     * notification: once init has run (the boot registers the in-app displayer with it).
     */
    public boolean useInAppNotificationWithTrigger() {
        return mContext != null;
    }

    /** Whether chat pushes in the foreground go out as in-app notifications (the same rule, for tracking). */
    public boolean useInAppNotification() {
        return useInAppNotificationWithTrigger();
    }
}
