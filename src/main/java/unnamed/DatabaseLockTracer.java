/*
 * Records when each thread begins holding the lock. When that thread ends its hold, the tracer
 * reports the held time if it passed the limit. Holds begun before start() are ignored, and a
 * trackEnd with no recorded begin does nothing. The map is keyed by thread, so each thread has at
 * most one open hold.
 */
package unnamed;

import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Measures how long threads hold a database's transaction lock and reports holds longer than a
 * second as the monitor event "db_lock_long_hold". Off unless enabled.
 */
public class DatabaseLockTracer {

    public static volatile boolean enabled = false;

    private static final long LONG_HOLD_MILLIS = 1000;

    private final String name;
    private final Map<Thread, Long> holders = new ConcurrentHashMap<>();
    private volatile boolean started;

    public DatabaseLockTracer(String name) {
        this.name = name;
    }

    public void start() {
        started = true;
    }

    public void trackBegin(Thread thread) {
        if (started && thread != null) {
            // A second trackBegin on the same thread before its trackEnd overwrites the earlier
            // time, so the hold counts from the latest begin.
            holders.put(thread, SystemClock.uptimeMillis());
        }
    }

    public void trackEnd(Thread thread) {
        Long begin = thread == null ? null : holders.remove(thread);
        if (begin == null) {
            return;
        }
        long held = SystemClock.uptimeMillis() - begin;
        // The comparison is strict. For example, a begin at 5000 and an end at 6200 give 1200,
        // which is reported, while exactly 1000 is not.
        if (held > LONG_HOLD_MILLIS) {
            MonitorTrackInterface.getInstance().sendCustomEvent("db_lock_long_hold",
                    new TrackMap("database", name).addMap("thread", thread.getName()).addMap("heldMillis", held));
        }
    }
}
