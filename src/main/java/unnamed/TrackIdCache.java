package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The page track ids seen along the current visit path, joined into the "track" value events
 * carry, and the tracking session id. Clearing starts a new session.
 */
public class TrackIdCache {

    private static final TrackIdCache INSTANCE = new TrackIdCache();
    private static final String SEPARATOR = "_";

    private final List<String> ids = new ArrayList<>();
    private String sessionId;

    public static TrackIdCache getInstance() {
        return INSTANCE;
    }

    public static TrackIdCache obtain() {
        return INSTANCE;
    }

    public synchronized boolean hasEntry(String id) {
        return ids.contains(id);
    }

    public synchronized void store(String id) {
        ids.add(id);
    }

    public synchronized void reset() {
        ids.clear();
    }

    /** The stored ids in order, e.g. "home_detail_chat". */
    public synchronized String current() {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (sb.length() > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(id);
        }
        return sb.toString();
    }

    public synchronized String getSessionId() {
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }
        return sessionId;
    }

    public synchronized void clear() {
        ids.clear();
        sessionId = null;
    }
}
