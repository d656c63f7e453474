package unnamed;

public class ChannelPrefs {

    public static final String SP_KEY_CHANNEL = "_sp_key_channel";

    public static final String UNKNOWN_CHANNEL = "unknown";

    /**
     * Static and not volatile. It starts false in every process.
     */
    public static boolean channelReady = false;

    /** Set by the traffic center on the install's first start. */
    public static boolean sNewUser = false;

}
