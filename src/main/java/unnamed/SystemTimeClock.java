/*
 * Supplies the wall-clock time in milliseconds, from System.currentTimeMillis, for the Clock
 * interface.
 */
package unnamed;

import com.google.android.datatransport.runtime.time.Clock;

public class SystemTimeClock implements Clock {
    @Override
    public long getTime() {
        return System.currentTimeMillis();
    }
}
