package com.galnetra.android.app;

import java.util.HashMap;
import java.util.Map;
import org.junit.runner.notification.RunListener;

/**
 * The test run's listener (surefire's "listener" property), for a wait that only Robolectric makes: its
 * SharedPreferences apply() waits for the write, and its reset between tests drops QueuedWork's pending
 * writes. An app thread still running from an earlier test (the work runtime's space bootstrap) can then wait
 * for good on a write that was dropped, while it holds the app's locks. On a device apply() never waits; here a
 * thread that has waited on one write for five seconds is woken (the wait ignores the interrupt and goes on).
 */
public class LostPrefsWriteWatch extends RunListener {
    private static final String AWAIT_COMMIT = "android.app.SharedPreferencesImpl$EditorImpl$1";
    private static final long STUCK_MS = 5000;

    static {
        Thread watch = new Thread(LostPrefsWriteWatch::watch, "lost-prefs-write-watch");
        watch.setDaemon(true);
        watch.start();
    }

    private static void watch() {
        Map<Thread, Long> waitingSince = new HashMap<>();
        while (true) {
            long now = System.currentTimeMillis();
            Map<Thread, Long> stillWaiting = new HashMap<>();
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                if (!awaitsWrite(entry.getValue())) continue;
                long since = waitingSince.getOrDefault(entry.getKey(), now);
                if (now - since >= STUCK_MS) {
                    entry.getKey().interrupt();
                } else {
                    stillWaiting.put(entry.getKey(), since);
                }
            }
            waitingSince = stillWaiting;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static boolean awaitsWrite(StackTraceElement[] stack) {
        for (StackTraceElement frame : stack) {
            if (AWAIT_COMMIT.equals(frame.getClassName())) return true;
        }
        return false;
    }
}
