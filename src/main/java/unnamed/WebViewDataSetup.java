package unnamed;

import android.content.Context;

import com.google.android.play.core.splitcompat.SplitCompat;

/**
 * Makes the code and resources of freshly installed feature modules reachable from a context.
 */
public class WebViewDataSetup {

    public static boolean setup(Context context) {
        return SplitCompat.install(context);
    }
}
