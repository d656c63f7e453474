package com.alibaba.intl.android.tc.cookie;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.intl.android.tc.debug.TcLog;
import com.alibaba.intl.android.tc.util.TcConstants;
import com.alibaba.intl.android.tc.util.TcPreferences;

/**
 * The channel an install or a launch was attributed to, kept in the traffic center's preferences:
 * the channel (read back by TcChannelUtil.getCacheChannel), whether it is a paid one, and the
 * attribution data that named it (as JSON).
 */
public class PaidAdCookie {

    static final String SP_KEY_PAID_AD_COOKIE = "key_paid_ad_cookie";

    /**
     * A channel the install came by without an ad: organic, unknown, the store itself, the mobile
     * site or "Other".
     */
    static boolean isFreeChannel(String channel) {
        return "organic".equalsIgnoreCase(channel)
                || TcConstants.SP_KEY_UNKNOWN_CHANNEL.equalsIgnoreCase(channel)
                || TcConstants.SP_KEY_PLAY_CHANNEL.equalsIgnoreCase(channel)
                || TcConstants.M_SITE_CHANNEL.equalsIgnoreCase(channel)
                || TcConstants.FREE_CHANNEL.equalsIgnoreCase(channel);
    }

    /**
     * An empty channel keeps what was stored before.
     */
    public static void addCookie(String channel, Object data) {
        if (TextUtils.isEmpty(channel)) {
            return;
        }
        Context context = SourcingBase.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }
        TcLog.d("PaidAdCookie channel:" + channel);
        TcPreferences.putString(context, TcPreferences.SP_KEY_SOURCE_CHANNEL, channel);
        TcPreferences.putBoolean(context, TcPreferences.SP_KEY_IS_FROM_PAID_CHANNEL, !isFreeChannel(channel));
        if (data != null) {
            TcPreferences.putString(context, SP_KEY_PAID_AD_COOKIE, JsonMapper.getJsonString(data));
        }
    }
}
