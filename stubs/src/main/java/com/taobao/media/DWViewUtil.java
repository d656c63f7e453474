// Stand-in for the Taobao media SDK's screen-size helpers (pixels).
package com.taobao.media;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DWViewUtil {

    /** Width of the screen held upright: the shorter side. */
    public static int getPortraitScreenWidth() {
        DisplayMetrics m = Resources.getSystem().getDisplayMetrics();
        return Math.min(m.widthPixels, m.heightPixels);
    }

    /** Full width of the display the context shows on. */
    public static int getRealWithInPx(Context context) {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        return m.widthPixels;
    }

    /** Width a video takes in landscape: the longer side of the activity's display. */
    public static int getVideoWidthInLandscape(Activity activity) {
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        return Math.max(m.widthPixels, m.heightPixels);
    }
}
