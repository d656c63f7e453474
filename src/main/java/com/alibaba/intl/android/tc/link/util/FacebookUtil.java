package com.alibaba.intl.android.tc.link.util;

import android.content.Context;

import com.alibaba.intl.android.tc.debug.TcLog;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

/**
 * Facebook app events of the traffic center.
 */
public class FacebookUtil {

    /**
     * Logs Facebook's "achievement unlocked" event (the first start). Without an initialized
     * Facebook SDK nothing is logged.
     */
    public static void logUnlockedEvent(Context context) {
        try {
            AppEventsLogger.newLogger(context).logEvent(AppEventsConstants.EVENT_NAME_UNLOCKED_ACHIEVEMENT);
        } catch (Throwable t) {
            TcLog.d("logUnlockedEvent failed:" + t);
        }
    }
}
