package unnamed;

import android.content.res.Resources;
import android.view.View;

/**
 * The measure specs a FreeBlock card gets when it asks for the default size: at most the screen
 * width, and as tall as its content.
 */
public final class CardSpecUtils {

    private CardSpecUtils() {
    }

    public static int defaultWidthSpec() {
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        return View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST);
    }

    public static int defaultHeightSpec() {
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }
}
