package unnamed;

import android.content.Context;
import android.os.Build;

/**
 * Android version checks for media permissions.
 */
public class SdkVersion {

    public static boolean isAndroid13OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static boolean isAndroid14OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    /**
     * READ_MEDIA_IMAGES / READ_MEDIA_VIDEO exist from Android 13.
     */
    public static boolean supportsReadMediaPermissions() {
        return isAndroid13OrAbove();
    }

    /**
     * READ_MEDIA_VISUAL_USER_SELECTED exists from Android 14.
     */
    public static boolean supportsUserSelectedPermission() {
        return isAndroid14OrAbove();
    }

    public static boolean isUserSelectedPermissionEnabled(Context context) {
        return isPartialMediaAccessEnabled(context);
    }

    /**
     * Partial ("selected photos") media access applies to apps that target Android 14 or above.
     */
    public static boolean isPartialMediaAccessEnabled(Context context) {
        return context != null && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    /**
     * Language keys are converted (withdrawn ISO 639 codes to current ones) on Android 13 and
     * above, where the system itself reports the current codes.
     */
    public static boolean isConvertSupported() {
        return isAndroid13OrAbove();
    }

    public static boolean isConvertEnabled() {
        return true;
    }
}
