package com.alibaba.intl.android.tc.util;

import android.content.Context;
import android.text.TextUtils;

import unnamed.PreferenceHelper;

/** The install's source channel as the traffic center keeps it in its preferences (null until set). */
public class TcChannelUtil {

    public static String getCacheChannel(Context context) {
        return TcPreferences.getString(context, TcPreferences.SP_KEY_SOURCE_CHANNEL);
    }

    /**
     * The Google Play referrer's campaign source (utm_source of the referrer kept under
     * "_sp_referrer_key") joined to the channel, kept as the channel affiliate
     * ("_sp_key_channel_affiliate_key", e.g. "play_google").
     *
     * @return the affiliate, null when the referrer names no source
     */
    public static String addGoogleReferrerTacking(Context context, String channel) {
        String referrer = PreferenceHelper.getString(context, TcConstants.SP_KEY_GOOGLE_REFERRER);
        String source = null;
        if (!TextUtils.isEmpty(referrer)) {
            for (String pair : referrer.split("&")) {
                if (pair.startsWith("utm_source=")) {
                    source = pair.substring("utm_source=".length());
                }
            }
        }
        if (TextUtils.isEmpty(source)) {
            return null;
        }
        String affiliate = channel + "_" + source;
        PreferenceHelper.putString(context, TcConstants.SP_KEY_CHANNEL_AFFILIATE, affiliate);
        return affiliate;
    }
}
