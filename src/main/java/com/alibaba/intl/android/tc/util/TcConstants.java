/*
 * Collects the string constants the traffic code shares: preference keys and a preference file
 * name, push activity names, channel labels, attribution broadcast actions, start-type labels and
 * a cache file name. TcUtil matches the three push activity names against the launching activity's
 * class name to tell push launches apart from other launches.
 */
package com.alibaba.intl.android.tc.util;

/**
 * Tc constants
 */
public class TcConstants {

    /**
     * WakeUp platform
     */
    public static final String TRACK_APP_INDEXING_URL = "trackAppIndexingUrl";
    public static final String UGA_TC = "UGA_TC";
    public static final String FACEBOOK_TC = "FACEBOOK_TC";
    public static final String FIREBASE_TC = "FIREBASE_TC";

    /**
     * Tested with String.contains on the short class name, so any activity whose name includes one
     * of these strings counts as a push launch; only the dispatcher name routes
     * TcUtil.getPushLandingUrl to URL extras, while the other two read the intent data.
     */
    public static final String XIAOMI_PUSH_ACTIVITY_NAME = "NotificationClickedActivity";
    public static final String THIRD_PUSH_ACTIVITY_NAME = "ThirdNotifyClickedActivity";
    public static final String NOTIFICATION_DISPATCHER_ACTIVITY_NAME = "ActivityMarketNotificationDispatcher";

    /**
     * Values saved under one of these key strings can no longer be found once the string is
     * changed, so treat them as fixed.
     */
    public static final String SP_KEY_IS_FIRST_LAUNCH = "key_tc_first_launch";
    public static final String SP_KEY_ACTIVATE_REPORTED = "key_tc_activate_report";

    public static final String SP_KEY_CHANNEL_AFFILIATE = "_sp_key_channel_affiliate_key";
    public static final String SP_KEY_GOOGLE_REFERRER = "_sp_referrer_key";
    public static final String SP_KEY_HUAWEI_REFERRER = "_sp_huawei_ag_referrer_key";
    public static final String SP_KEY_RESTORE_LAUNCH_URL = "key_restore_launch_url";

    public static final String TOP_PRODUCT_ID = "top_product_id";
    public static final String TOP_PRODUCT_DETAIL = "top_product_detail";
    public static final String TOP_PRODUCT_ENABLE = "topProductEnable";
    public static final String ONE_SIGHT_TOP_PRODUCT_V2 = "OneSightTopProductV2";

    public static final String SP_KEY_UNKNOWN_CHANNEL = "unknown";
    public static final String SP_KEY_PLAY_CHANNEL = "play";
    public static final String M_SITE_CHANNEL = "MSite";
    public static final String FREE_CHANNEL = "Other";
    public static final String SP_KEY_CHANNEL = "_sp_key_channel";

    public static final String SP_KEY_GOOGLE_REFERRER_FINISHED = "_sp_referrer_gp_finished";
    public static final String SP_KEY_HUAWEI_REFERRER_FINISHED = "_sp_referrer_hw_finished";

    /**
     * Names a preference file separate from the ali_traffic_center_sp file that TcPreferences
     * writes to, so keys kept here are not visible through TcPreferences.
     */
    public static final String SP_FILE_INSTALL_REFERRER = "install_referrer_sp_file";
    public static final String SP_KEY_AD_ID = "key_advertising_id";
    public static final String SP_KEY_AD_LIMIT_TRACK = "key_advertising_limit_track";

    public static final String SP_KEY_ATTRIBUTE_LOGIN_EVENT="key_attribute_login_event";
    public static final String SP_KEY_ATTRIBUTE_PAGE_WAKE_TIME = "key_attribute_page_wake_time";
    public static final String SP_KEY_ATTRIBUTE_URL_RESTORE_TIME = "key_attribute_url_restore_time";

    public static final String UT_GLOBAL_FLOW_ID = "alibaba_flow_id";

    public static final String SP_KEY_FALLBACK_ATTRIBUTE_SRC = "key_fallback_attribute_src";
    /**
     * Fully qualified action strings; a receiver must filter on exactly these values to get the
     * broadcast.
     */
    public static final String ACTION_FALLBACK_ATTRIBUTE_SRC_READY = "com.alibaba.intl.android.tc.action.FALLBACK_ATTRIBUTE_SRC_READY";

    public static final String FALLBACK_ATTRIBUTE_SRC_SEPARATOR = "|";

    public static final String COLD_START = "COLD";
    public static final String HOT_START = "HOT";

    public static final String ACTION_AGENT_MATCH_READY = "com.alibaba.intl.android.tc.action.AGENT_MATCH_READY";

    public static final String ONE_SIGHT_TOP_PRODUCT_CACHE_FILE = "onesight_top_product";
}
