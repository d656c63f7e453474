/*
 * Feeds a two-thread ANR trace to the diagnosis parser and checks whom it blames. In the plain
 * case the worker holds the lock that main waits on, so the worker and its top frame are reported.
 * When the worker in turn waits on main, the parser must flag a deadlock and report main instead.
 */
package com.alibaba.android.dingtalk.anrcanary.reason;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.android.dingtalk.anrcanary.data.DiagnosisANRReason;
import com.alibaba.android.dingtalk.anrcanary.data.DiagnosisANRType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ANR diagnosis blames the thread holding what the main thread waits for, and flags a lock cycle. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosisANRAnalyzerTest {

    /**
     * Builds a dump in which main is blocked in Store.save waiting for lock 0x0b, held by thread
     * 12 ("worker"). The worker holds 0x0b and may also wait on something, given by workerWaits
     * and placed before its locked line.
     */
    private static String trace(String workerWaits) {
        return "----- pid 42 at 2026-12-16 -----\nDALVIK THREADS (2):\n"
                + "\"main\" prio=5 tid=1 Blocked\n"
                + "  at android.os.Handler.dispatchMessage(Handler.java:10)\n"
                + "  at com.example.Store.save(Store.java:10)\n"
                + "  - waiting to lock <0x0b> (a java.lang.Object) held by thread 12\n"
                + "  at com.example.Main.run(Main.java:5)\n\n"
                + "\"worker\" prio=5 tid=12 Blocked\n"
                + "  at com.example.Cache.put(Cache.java:20)\n"
                + workerWaits
                + "  - locked <0x0b> (a java.lang.Object)\n\n"
                + "----- end 42 -----\n";
    }

    @Test
    public void blamesTheHolderOrReportsTheDeadlock() {
        // With no extra wait, the worker is blocked on nothing, so the blame ends at it and its
        // first frame, Cache.put.
        DiagnosisANRReason held = DiagnosisANRAnalyzer.parseTraceANRReason(trace(""));
        assertEquals(DiagnosisANRType.STACK, held.type);
        assertFalse(held.hasDeadLock);
        assertEquals("worker", held.threadName);
        assertEquals("com.example.Cache.put", held.keyElement);

        // The worker now waits on 0x0a held by thread 1, which is main, closing the cycle main to
        // worker to main. The expected key frame is main's Store.save, the frame carrying the
        // wait, not its Handler.dispatchMessage frame.
        DiagnosisANRReason deadlock = DiagnosisANRAnalyzer.parseTraceANRReason(
                trace("  - waiting to lock <0x0a> (a java.lang.Object) held by thread 1\n"));
        assertTrue(deadlock.hasDeadLock);
        assertEquals("main", deadlock.threadName);
        assertEquals("com.example.Store.save", deadlock.keyElement);
    }
}
