/*
 * Holds a process-wide tracking switch, together with the parameter names and key suffixes used to
 * build tracking keys.
 */
package unnamed;

public class TrackingConfig {

    /**
     * The switch starts enabled, and setEnabled changes it for every caller in the process.
     */
    public static boolean enabled = true;

    /**
     * position 参数
     */
    public static final String POS_PARAM = "pos";
    public static final String PAGER_POS_PARAM = "pager_pos";
    /**
     * KEY 的后缀
     */
    public static final String KEY_SUFFIX = "_key";
    /**
     * KEY 的后缀 Android
     */
    public static final String ANDROID_KEY_SUFFIX = "_AndroidKey";
    /**
     * Zero address and zero version strings, kept next to the spm parameter names.
     */
    public static final String ZERO_IP = "0.0.0.0";
    public static final String ZERO_VERSION = "0.0";
    public static final String SPM_PARAM = "spm";
    public static final String SPM_CNT_PARAM = "spm-cnt";

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean en) {
        enabled = en;
    }

}
