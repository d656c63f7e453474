package unnamed;

import android.app.Activity;

/**
 * Makes code and resources of installed feature splits available to an activity. This build is
 * one APK without feature splits, so there is nothing to add.
 */
public class AabLoader {

    public static void installActivity(Activity activity) {
    }
}
