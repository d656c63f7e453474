package unnamed;

import android.app.ActivityOptions;
import android.os.Build;
import android.os.Bundle;

/**
 * Options for activity PendingIntents: from Android 14 on, the sender allows the target to be
 * started from the background (a tapped notification); earlier versions need none.
 */
public class ActivityOptionsHelper {

    public static Bundle createOptions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return ActivityOptions.makeBasic()
                    .setPendingIntentBackgroundActivityStartMode(
                            ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                    .toBundle();
        }
        return null;
    }

    public static Bundle getOptions() {
        return createOptions();
    }
}
