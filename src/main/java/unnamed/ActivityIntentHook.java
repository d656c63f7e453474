package unnamed;

import android.content.Intent;

/**
 * The point every activity launch from a base screen passes. No launch is changed in this
 * build: nothing is hooked in.
 */
public class ActivityIntentHook {

    private static final ActivityIntentHook INSTANCE = new ActivityIntentHook();

    public static ActivityIntentHook getInstance() {
        return INSTANCE;
    }

    public void onStartActivity(Intent intent) {
    }
}
