package unnamed;

import android.util.Log;

/**
 * Where reported log events go: each one is written to the Android log at its own level, tagged
 * with its module, as the event's JSON.
 */
public class EventCenter {

    private static final EventCenter INSTANCE = new EventCenter();

    public static EventCenter getInstance() {
        return INSTANCE;
    }

    public void post(LogEvent event) {
        if (event == null) {
            return;
        }
        int priority = event.getLevel() >= Log.VERBOSE && event.getLevel() <= Log.ASSERT ? event.getLevel() : Log.INFO;
        String tag = event.getModule() != null ? event.getModule() : "LogEvent";
        Log.println(priority, tag, event.toJson());
    }
}
