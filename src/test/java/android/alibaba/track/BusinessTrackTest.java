/*
 * Captures tracker events by installing a callback on the BusinessTrackInterface singleton that
 * adds each event's id, spm and properties to a list. The tests then send a page click and a
 * monitor custom event and look each one up. The callback is removed after each test, because the
 * singleton would otherwise keep pointing at an earlier test's list. The expected event ids are
 * 2101 for a click and 19999 for a custom event.
 */
package android.alibaba.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.alibaba.support.analytics.UTPageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;

import org.robolectric.RuntimeEnvironment;

import com.alibaba.android.sourcingbase.SourcingBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * J102: events reach the tracker through the business and monitor facades.
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessTrackTest {

    /**
     * Holds one captured event; the page name the callback also receives is not kept.
     */
    private static final class Event {
        final int eventId;
        final String spm;
        final TrackMap properties;

        Event(int eventId, String spm, TrackMap properties) {
            this.eventId = eventId;
            this.spm = spm;
            this.properties = properties;
        }
    }

    private final List<Event> events = new ArrayList<>();

    @Before
    public void setUp() {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        // The callback's second parameter, the page name, is ignored.
        BusinessTrackInterface.getInstance().setTrackAspectCallback(
                (eventId, pageName, spm, properties) -> events.add(new Event(eventId, spm, properties)));
    }

    @After
    public void tearDown() {
        BusinessTrackInterface.getInstance().setTrackAspectCallback(null);
    }

    /**
     * Returns the first event with this id whose spm contains spmPart, skipping events with a null
     * spm. It returns null when nothing matches, which the callers' assertNotNull turns into a
     * failure.
     */
    private Event find(int eventId, String spmPart) {
        for (Event event : events) {
            if (event.eventId == eventId && event.spm != null && event.spm.contains(spmPart)) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void clickOnPageIsSentWithItsParameters() {
        // The TrackMap is built from a single key and value.
        BusinessTrackInterface.getInstance().onClickEvent(new UTPageTrackInfo("Home"), "Search_Click", new TrackMap("keyword", "shoes"));

        // The click's name is expected to appear inside the spm string.
        Event click = find(2101, "Search_Click");
        assertNotNull(click);
        assertEquals("shoes", click.properties.get("keyword"));
    }

    @Test
    public void monitorEventIsSentAsCustomEvent() {
        MonitorTrackInterface.getInstance().sendCustomEvent("push_arrived", new TrackMap("msgId", "42"));

        Event custom = find(19999, "push_arrived");
        assertNotNull(custom);
        assertEquals("42", custom.properties.get("msgId"));
    }
}
