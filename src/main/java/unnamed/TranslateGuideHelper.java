package unnamed;

import android.content.Context;

/**
 * Remembers that a translation guide was shown (when), so guides are not shown again.
 */
public class TranslateGuideHelper {

    private static final String FILE = "translate_guide";
    private static final String KEY = "guide_shown_at";

    public static void markGuideShown(Context context) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putLong(KEY, System.currentTimeMillis()).apply();
    }
}
