/*
 * Start-up debugging aids: a main-looper printer that times each dispatched message and logs those
 * over BLOCK_THRESHOLD_MS, and strict-mode policies set on the main thread when enabled. Once the
 * started flag is set, later detector calls return early; the printer replaces whatever printer
 * the main looper had.
 */
package com.alibaba.intl.android.apps.poseidon.utils;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;

/**
 * Development aids of the start: strict mode (debug only) and a detector that logs main-thread
 * messages that take too long.
 */
public class StrictModeTools {

    private static final String TAG = "StrictModeTools";

    /** A main-thread message longer than this is reported. */
    static final long BLOCK_THRESHOLD_MS = 1000;

    private static volatile boolean sBlockDetectorStarted;

    public static void startBlockDetector() {
        if (sBlockDetectorStarted) {
            return;
        }
        sBlockDetectorStarted = true;
        Looper.getMainLooper().setMessageLogging(new android.util.Printer() {
            private long dispatchStart;

            @Override
            public void println(String line) {
                // The looper prints a ">>>>> Dispatching" line before each message and "<<<<<
                // Finished" after it; the gap is the run time, so 1200ms is logged and 1000ms is
                // not.
                if (line.startsWith(">>>>> Dispatching")) {
                    dispatchStart = SystemClock.uptimeMillis();
                } else if (line.startsWith("<<<<< Finished") && dispatchStart > 0) {
                    long cost = SystemClock.uptimeMillis() - dispatchStart;
                    if (cost > BLOCK_THRESHOLD_MS) {
                        Log.w(TAG, "main thread blocked " + cost + "ms: " + line);
                    }
                }
            }
        });
    }

    public static void initStrictMode(Application application, boolean enable) {
        if (!enable) {
            return;
        }
        // Posted to the main looper because a thread policy applies only to the thread that sets
        // it.
        new Handler(Looper.getMainLooper()).post(() -> {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        });
    }
}
