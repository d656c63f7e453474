/*
 * Stores the current version code with a timestamp in preferences, and shuts down the app by
 * finishing the activity's task stack and killing the process.
 */
package unnamed;

import android.app.Activity;
import android.os.Process;

public class VersionUpdateHelper {

    public static final String KEY_UPDATE_VERSION_TIME = "update_version_time";

    public static void recordVersionUpdateTime(Activity activity) {
        if (activity != null) {
            int versionCode = AppInfoUtils.getVersionCode(activity);
            if (versionCode != -1) {
                // Stored as "versionCode,millis", e.g. version 120 at time 5000 gives "120,5000";
                // skipped when the version code lookup returns -1.
                String value = versionCode + "," + System.currentTimeMillis();
                PreferenceHelper.putString(activity, KEY_UPDATE_VERSION_TIME, value);
            }
        }
    }

    public static void exitApp(Activity activity) {
        if (activity != null) {
            activity.finishAffinity();
        }
        // Kills the process even when activity is null; System.exit runs only if the kill has not
        // already ended the process.
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

}
