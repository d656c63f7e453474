/*
 * Applies a display-cutout layout mode to the given window LayoutParams; this field exists only
 * from Android API level 28.
 */
package unnamed;

import android.view.WindowManager;

public final class WindowLayoutHelper {
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int mode) {
        layoutParams.layoutInDisplayCutoutMode = mode;
    }
}
