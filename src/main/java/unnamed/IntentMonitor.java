package unnamed;

import android.content.Intent;
import android.util.Log;

/**
 * Watches the activities the application starts: each start is logged with its target and link,
 * and the last one is kept.
 */
public class IntentMonitor {

    private static final String TAG = "IntentMonitor";
    private static final IntentMonitor INSTANCE = new IntentMonitor();

    private volatile Intent lastIntent;

    public static IntentMonitor getInstance() {
        return INSTANCE;
    }

    public void onStartActivity(Intent intent) {
        if (intent == null) {
            return;
        }
        lastIntent = intent;
        Log.d(TAG, "startActivity " + intent.getComponent() + " " + intent.getDataString());
    }

    public Intent getLastIntent() {
        return lastIntent;
    }
}
