package unnamed;

import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Marks the stages of the app's start (ms since start()) and writes each to the log.
 */
public class LaunchTracer {

    private static final String TAG = "LaunchTracer";
    private static final LaunchTracer INSTANCE = new LaunchTracer();

    private long startTime = -1;
    private final Map<String, Long> marks = new LinkedHashMap<>();

    public static LaunchTracer getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        startTime = SystemClock.elapsedRealtime();
        marks.clear();
    }

    public synchronized void mark(String stage) {
        if (startTime < 0) {
            return;
        }
        long cost = SystemClock.elapsedRealtime() - startTime;
        marks.put(stage, cost);
        Log.i(TAG, stage + " +" + cost + "ms");
    }

    /** The stages marked since start(), in order. */
    public synchronized Map<String, Long> getMarks() {
        return new LinkedHashMap<>(marks);
    }
}
