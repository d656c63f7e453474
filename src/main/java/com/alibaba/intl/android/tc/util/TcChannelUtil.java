package com.alibaba.intl.android.tc.util;

import android.content.Context;

/** The install's source channel as the traffic center keeps it in its preferences (null until set). */
public class TcChannelUtil {

    public static String getCacheChannel(Context context) {
        return TcPreferences.getString(context, TcPreferences.SP_KEY_SOURCE_CHANNEL);
    }
}
