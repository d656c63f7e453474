package unnamed;

import android.app.ActivityManager;
import android.content.Context;

/** Tells whether the app runs under a monkey (automated UI stress) test. */
public final class MonkeyUtils {
    private MonkeyUtils() {
    }

    public static boolean isMonkeyTest(Context context) {
        return context != null && ActivityManager.isUserAMonkey();
    }
}
