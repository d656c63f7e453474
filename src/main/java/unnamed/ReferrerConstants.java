/*
 * Holds default strings and key names for referrer and channel data; nothing here reads or writes
 * stored values.
 */
package unnamed;

public class ReferrerConstants {
    /**
     * These three defaults are mutable statics, so any code can change them for the whole process.
     */
    public static String defaultMedium = "mobile";
    public static String defaultChannelUnknown = "unknown";
    public static String defaultChannelPlay = "play";

    public static final String SP_REFERRER_KEY = "_sp_referrer_key";
    public static final String SP_CHANNEL_KEY = "_sp_key_channel";
    public static final String SP_CHANNEL_AFFILIATE_KEY = "_sp_key_channel_affiliate_key";
    public static final String SP_CHANNEL_KEY_NAME = "_sp_key_channel_key";
    public static final String SP_LAST_BROADCAST_REFERRER_KEY = "_sp_key_last_broad_casted_referrer_key";
    public static final String SP_LAST_BROADCAST_CHANNEL_KEY = "_sp_key_last_broad_casted_channel";
}
