package unnamed;

import android.content.Context;
import android.os.Build;

/**
 * Whether receivers registered without an export flag get RECEIVER_EXPORTED: Android 14 (API 34)
 * requires the flag from apps that target it.
 */
public class ReceiverExportConfig {

    private static volatile boolean sEnabled = true;

    public static boolean isEnabled() {
        return sEnabled;
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static boolean isApplicable(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
}
