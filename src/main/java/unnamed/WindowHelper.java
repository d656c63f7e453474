package unnamed;

import android.graphics.Color;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Window helpers for full-screen pages: drawing under the system bars and the bars' icon tone.
 */
public class WindowHelper {

    /**
     * Lets the content draw under the status and navigation bars (or stops it); the bars take the
     * given colours, transparent when null.
     */
    public static void setEdgeToEdge(Window window, boolean edgeToEdge, Integer statusBarColor, Integer navigationBarColor) {
        WindowCompat.setDecorFitsSystemWindows(window, !edgeToEdge);
        if (edgeToEdge) {
            window.setStatusBarColor(statusBarColor != null ? statusBarColor : Color.TRANSPARENT);
            window.setNavigationBarColor(navigationBarColor != null ? navigationBarColor : Color.TRANSPARENT);
        }
    }

    /** Dark status-bar icons over a light page when light is true, light icons otherwise. */
    public static void setStatusBarLightMode(Window window, boolean light) {
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(light);
    }

    public static void setNavigationBarLightMode(Window window, boolean light) {
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightNavigationBars(light);
    }
}
