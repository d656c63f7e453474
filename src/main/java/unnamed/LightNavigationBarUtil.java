package unnamed;

import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Switches the navigation bar between dark icons (light bar) and light icons.
 */
public class LightNavigationBarUtil {

    public static void setLightNavigationBar(Window window, boolean light) {
        if (window == null) {
            return;
        }
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightNavigationBars(light);
    }
}
