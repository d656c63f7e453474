/*
 * Manually driven Clock: getTime changes only when advance adds a non-negative number of
 * milliseconds or tick adds one, and the AtomicLong lets threads move and read it without locking.
 */
package unnamed;

import com.google.android.datatransport.runtime.time.Clock;

import java.util.concurrent.atomic.AtomicLong;

public class AdvanceableClock implements Clock {
    public final AtomicLong time;

    public AdvanceableClock(long initialTime) {
        this.time = new AtomicLong(initialTime);
    }

    public void advance(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("cannot advance time backwards.");
        }
        this.time.addAndGet(millis);
    }

    public void tick() {
        advance(1L);
    }

    @Override
    public long getTime() {
        return this.time.get();
    }
}
