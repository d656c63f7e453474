package unnamed;

import android.content.Context;

/**
 * Limits how often a tip may show: at most once per interval (0 = once a day), counted from the
 * last time it was allowed.
 */
public class TipShowLimiter {

    private static final String FILE = "tip_show_limiter";
    private static final String KEY = "last_shown";
    private static final long DAY = 24L * 60 * 60 * 1000;

    public static boolean canShow(Context context, long intervalMillis) {
        long interval = intervalMillis > 0 ? intervalMillis : DAY;
        long now = System.currentTimeMillis();
        long last = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getLong(KEY, 0L);
        if (now - last < interval) {
            return false;
        }
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putLong(KEY, now).apply();
        return true;
    }
}
