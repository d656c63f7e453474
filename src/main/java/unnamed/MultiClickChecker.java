package unnamed;

import android.os.SystemClock;

/**
 * Counts quick successive clicks (each within 500 ms of the one before) for a hidden entry:
 * triggered on the given count, after which counting starts again.
 */
public class MultiClickChecker {

    private static final long CLICK_GAP_MS = 500;

    private static long sLastClick;
    private static int sCount;

    public static synchronized boolean isTriggered(int times) {
        long now = SystemClock.elapsedRealtime();
        sCount = now - sLastClick <= CLICK_GAP_MS ? sCount + 1 : 1;
        sLastClick = now;
        if (sCount >= times) {
            sCount = 0;
            return true;
        }
        return false;
    }
}
