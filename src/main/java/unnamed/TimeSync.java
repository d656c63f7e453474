/*
 * Computes once, when the class loads, the offset between wall-clock time and time since boot, so
 * nowMillis keeps advancing steadily even if the system clock is changed later.
 */
package unnamed;

import android.os.SystemClock;

public class TimeSync {

    public static long offsetMillis = -1;

    static {
        offsetMillis = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    public static long nowMillis() {
        return SystemClock.elapsedRealtime() + offsetMillis;
    }
}
