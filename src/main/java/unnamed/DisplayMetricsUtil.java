package unnamed;

import android.content.Context;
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

    /** The width of the activity's window in dp. */
    public static int getScreenWidthDp(android.app.Activity activity) {
        android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return Math.round(metrics.widthPixels / metrics.density);
    }

    /**
     * True once the screen size is known (measured on first ask).
     */
    public static boolean isDisplayReady() {
        if (screenWidth <= 0) {
            refresh();
        }
        return screenWidth > 0 && screenHeight > 0;
    }

    public static void setScreenType(String type) {
        screenType = type;
    }

    public static void initScreenType(String type) {
        setScreenType(type);
    }

    /**
     * A landscape-wide screen: wider than it is high and at least 600dp wide.
     */
    public static boolean isWideScreen() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.widthPixels > metrics.heightPixels && metrics.widthPixels / metrics.density >= 600;
    }

    /**
     * A tablet-sized screen: the screen type from resources says "pad", or the shorter side is at
     * least 600dp.
     */
    public static boolean isLargeScreen() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return "pad".equalsIgnoreCase(screenType)
                || Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density >= 600;
    }

    /** A tablet ("pad") screen, as {@link #isLargeScreen()} tells it. */
    public static boolean isPad() {
        return isLargeScreen();
    }

    /**
     * The screen type set from resources; null before it is set.
     */
    public static String getScreenTypeName() {
        return screenType;
    }

    /**
     * Height in pixels of the display the context shows on.
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Logical density (dp to px factor) of the display the context shows on.
     */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /** Call forms of getScreenWidth / getScreenHeight. */
    public static int screenWidth(android.app.Activity activity) {
        return getScreenWidth(activity);
    }

    public static int screenHeight(android.app.Activity activity) {
        return getScreenHeight(activity);
    }

    /** Height in pixels of the system navigation bar (0 where the system names none). */
    public static int getNavigationBarHeight(Context context) {
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
