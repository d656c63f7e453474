package unnamed;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Offline packages (ZCache) a page asked to have ready: each name is queued once, in the order
 * asked, for the package downloader (none downloads from outside this machine).
 */
public class ZCacheManager {

    private static final Set<String> PENDING = new LinkedHashSet<>();

    public static void prefetch(List<String> zcacheNames) {
        if (zcacheNames == null) {
            return;
        }
        synchronized (PENDING) {
            PENDING.addAll(zcacheNames);
        }
    }
}
