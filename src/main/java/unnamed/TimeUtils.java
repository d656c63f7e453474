/*
 * Converts timestamps between wall-clock milliseconds and uptime milliseconds, estimating boot
 * time as now minus uptime. Non-positive timestamps pass through unchanged.
 */
package unnamed;

import android.os.SystemClock;

public class TimeUtils {

    public static long uptime() {
        return SystemClock.uptimeMillis();
    }

    /** The clock the server-rendered page code compares page version times with (ms since the epoch). */
    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Example: now 10,000,000 and uptime 4,000 give boot 9,996,000, so a timestamp of 9,999,000
     * maps to 3,000; toWallTime reverses this.
     */
    public static long toUptime(long timestamp) {
        if (timestamp > 0) {
            long current = System.currentTimeMillis();
            long boot = current - TimeUtils.uptime();
            return timestamp - boot;
        }
        return timestamp;
    }

    public static long toWallTime(long timestamp) {
        if (timestamp > 0) {
            long current = System.currentTimeMillis();
            long boot = current - TimeUtils.uptime();
            return timestamp + boot;
        }
        return timestamp;
    }
}
