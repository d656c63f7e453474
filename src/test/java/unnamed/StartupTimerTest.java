/*
 * Drives the static StartupTimer through start, one mark and endStartup, then drains the events it
 * recorded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Ending a running startup timer records the finishing event after the marks. */
@RunWith(RobolectricTestRunner.class)
public class StartupTimerTest {

    @Test
    public void endStartupRecordsTheFinishingEvent() {
        // An end with no timer running must record nothing, so the count stays at two: the mark,
        // then finishStartupTiming.
        StartupTimer.endStartup();
        StartupTimer.start();
        StartupTimer.mark("appCreated");
        StartupTimer.endStartup();
        List<TimingEvent> events = StartupTimer.drainEvents();
        assertEquals(2, events.size());
        assertEquals("finishStartupTiming", events.get(1).name);
    }
}
