package unnamed;

import android.content.Context;

/**
 * A once-per-interval gate: answers true (and starts a new interval) when at least the interval
 * has passed since it last answered true.
 */
public class IntervalChecker {

    private static final String FILE = "interval_checker";
    private static final String KEY = "last_passed";

    public static boolean isIntervalPassed(Context context, long intervalMillis) {
        long now = System.currentTimeMillis();
        long last = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getLong(KEY, 0L);
        if (now - last < intervalMillis) {
            return false;
        }
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putLong(KEY, now).apply();
        return true;
    }
}
