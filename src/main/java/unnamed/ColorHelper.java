package unnamed;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;

/**
 * Adapts hard-coded colours to the system's day/night mode: unchanged by day, lightness inverted (hue,
 * saturation and alpha kept) at night. The other names are the callers' names for the same adaptation.
 */
public class ColorHelper {

    public static boolean isNightMode() {
        int uiMode = Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return uiMode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static int adjustColor(int color) {
        if (!isNightMode()) {
            return color;
        }
        float[] hsl = new float[3];
        androidx.core.graphics.ColorUtils.colorToHSL(color, hsl);
        hsl[2] = 1f - hsl[2];
        int adjusted = androidx.core.graphics.ColorUtils.HSLToColor(hsl);
        return (color & 0xFF000000) | (adjusted & 0x00FFFFFF);
    }

    public static int normalizeColor(int color) {
        return adjustColor(color);
    }

    public static int adapt(int color) {
        return adjustColor(color);
    }

    public static int adaptColor(int color) {
        return adjustColor(color);
    }

    public static int resolveColor(int color) {
        return adjustColor(color);
    }

    public static int getTintColor(int color) {
        return adjustColor(color);
    }

    public static int skeletonColor(int color) {
        return adjustColor(color);
    }

    public static int toShadowColor(int color) {
        return adjustColor(color);
    }

    public static int[] toColorArray(int color) {
        return new int[]{adjustColor(color)};
    }
}
