package unnamed;

import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** A reported log event is written to the Android log as its JSON, carrying the id it was built with. */
@RunWith(RobolectricTestRunner.class)
public class LogEventTest {

    @Test
    public void reportedEventCarriesItsId() {
        new LogEvent.LogEventBuilder().setModule("WebLog").setLevel(Log.INFO).setEvent("load").setId("req-7").build().report();
        String line = ShadowLog.getLogsForTag("WebLog").get(0).msg;
        assertTrue(line, line.contains("\"id\":\"req-7\"") && line.contains("\"parentId\":\"\""));
    }
}
