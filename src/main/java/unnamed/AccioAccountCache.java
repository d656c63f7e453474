/*
 * One process-wide instance maps ali ids to account info in a concurrent map. A null id reads as
 * null, and put or remove with a null id (or null info) does nothing.
 */
package unnamed;

import android.alibaba.member.sdk.pojo.AccioAccountInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The work account info of each signed-in account (by ali id), kept for the process. */
public final class AccioAccountCache {

    private static final AccioAccountCache INSTANCE = new AccioAccountCache();

    private final Map<String, AccioAccountInfo> entries = new ConcurrentHashMap<>();

    public static AccioAccountCache getInstance() {
        return INSTANCE;
    }

    public AccioAccountInfo get(String aliId) {
        return aliId == null ? null : entries.get(aliId);
    }

    public void put(String aliId, AccioAccountInfo info) {
        // A later put for the same id replaces the earlier info.
        if (aliId != null && info != null) {
            entries.put(aliId, info);
        }
    }

    public void remove(String aliId) {
        if (aliId != null) {
            entries.remove(aliId);
        }
    }
}
