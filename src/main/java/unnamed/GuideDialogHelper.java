package unnamed;

import android.content.Context;

/**
 * Remembers when a guide dialog was last shown, so guides can be spaced out.
 */
public class GuideDialogHelper {

    private static final String SP_FILE = "guide_dialog";

    public static void onGuideShown(Context context) {
        PreferenceHelper.putLong(context, SP_FILE, "lastShownTime", System.currentTimeMillis());
    }
}
