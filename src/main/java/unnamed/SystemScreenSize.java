/*
 * Reads the screen width and height in pixels from the system Resources display metrics, without
 * needing a Context.
 */
package unnamed;

import android.content.res.Resources;

public class SystemScreenSize {

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
