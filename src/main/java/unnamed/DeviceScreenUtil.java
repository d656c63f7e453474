/*
 * Reports display size for a Context in three ways. getRealScreenSize prefers the full size from
 * Display.getRealSize, getScreenInfo returns pixel size, density and dp size, and
 * getScreenSizeOrUnknown returns the metrics size or -1 values. The last two guard each lookup
 * against null and return their defaults instead of throwing.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.Arrays;

/**
 * Utility class for getting screen related information.
 */
public class DeviceScreenUtil {
    public static final String TAG = "DeviceScreenApi";

    /**
     * 获取真实的屏幕尺寸
     *
     * @return array with result[0] as width; result[1] as height
     */
    public static int[] getRealScreenSize(Context context) {
        // No null checks here: a null context, window manager or display throws a
        // NullPointerException.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int pixelWidth = metrics.widthPixels;
        int pixelHeight = metrics.heightPixels;

        try {
            Point realSize = new Point();
            // Called by reflection. If the call fails, the size read from getMetrics is kept.
            Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
            pixelWidth = realSize.x;
            pixelHeight = realSize.y;
        } catch (Exception e) {
            // keep the size from the display metrics
        }

        return new int[]{pixelWidth, pixelHeight};
    }

    public static ScreenInfo getScreenInfo(Context activity) {
        // Returned with default field values when any of the lookups below yields null.
        ScreenInfo ret = new ScreenInfo();
        if (null == activity) {
            return ret;
        }

        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        if (null == wm) {
            return ret;
        }

        Display display = wm.getDefaultDisplay();
        if (null == display) {
            return ret;
        }

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        ret.density = density;
        ret.widthPixels = outMetrics.widthPixels;
        // Computed as dp = px / density, truncated toward zero. For example, 1080 px at density
        // 2.75 gives 392.7, stored as 392.
        ret.widthDp = (int) (ret.widthPixels / density);
        ret.heightPixels = outMetrics.heightPixels;
        ret.heightDp = (int) (ret.heightPixels / density);
        return ret;
    }

    /**
     * 获取屏幕尺寸，如果获取不到则返回-1(screen.w, screen.h)
     */
    public static int[] getScreenSizeOrUnknown(Context context) {

        int[] sizes = new int[2];
        // Both entries stay -1 unless the display metrics are read, so callers can test for -1 to
        // detect failure.
        Arrays.fill(sizes, -1);

        if (null == context) {
            return sizes;
        }

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (null == wm) {
            return sizes;
        }

        Display display = wm.getDefaultDisplay();
        if (null == display) {
            return sizes;
        }

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        sizes[0] = outMetrics.widthPixels;
        sizes[1] = outMetrics.heightPixels;

        return sizes;
    }

}
