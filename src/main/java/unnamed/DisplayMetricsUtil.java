package unnamed;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The screen's size in pixels and its type name (from resources, e.g. "phone" or "pad"), kept
 * until the configuration changes and they are refreshed.
 */
public class DisplayMetricsUtil {

    private static volatile int screenWidth;
    private static volatile int screenHeight;
    private static volatile String screenType;

    public static void refresh() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * The width of the activity's window in pixels.
     */
    public static int getScreenWidth(android.app.Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static void setScreenType(String type) {
        screenType = type;
    }

    /**
     * The screen type set from resources; null before it is set.
     */
    public static String getScreenTypeName() {
        return screenType;
    }
}
