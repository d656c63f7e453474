package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The longest side a decoded bitmap should have on this device: the longer side of the screen,
 * capped at 4096 px (the texture size every GPU draws).
 */
public class BitmapSizeUtil {

    private static final int MAX_TEXTURE_SIDE = 4096;

    public static int getMaxBitmapSideLength(Context context) {
        if (context == null) {
            return MAX_TEXTURE_SIDE;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int side = Math.max(metrics.widthPixels, metrics.heightPixels);
        return side <= 0 ? MAX_TEXTURE_SIDE : Math.min(side, MAX_TEXTURE_SIDE);
    }
}
