package unnamed;

import android.app.Activity;

/**
 * Puts the app's language setting on a page's resources once its base context is attached (the
 * login pages attach the login SDK's language first). Pages whose resources are not ready yet keep
 * them as they are.
 */
public final class ActivityLocaleHelper {
    private ActivityLocaleHelper() {
    }

    public static void apply(Activity activity) {
        try {
            LocaleUtil.checkAndSetResourcesLanguage("attachBaseContext", activity.getResources(),
                    activity.getClass().getSimpleName(), false);
        } catch (RuntimeException e) {
            Logger4.error("ActivityLocaleHelper", e.toString());
        }
    }
}
