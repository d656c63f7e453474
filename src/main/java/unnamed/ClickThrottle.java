package unnamed;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Drops repeated taps: a key tapped again within its window (500 ms unless given) is throttled;
 * the window starts again at each tap that is let through.
 */
public final class ClickThrottle {
    private static final long DEFAULT_WINDOW_MILLIS = 500L;
    private static final Map<String, Long> lastAccepted = new HashMap<>();

    private ClickThrottle() {
    }

    public static boolean isThrottled(String key) {
        return isThrottled(key, DEFAULT_WINDOW_MILLIS);
    }

    public static synchronized boolean isThrottled(String key, long windowMillis) {
        long now = SystemClock.elapsedRealtime();
        Long last = lastAccepted.get(key);
        if (last != null && now - last < windowMillis) {
            return true;
        }
        lastAccepted.put(key, now);
        return false;
    }
}
