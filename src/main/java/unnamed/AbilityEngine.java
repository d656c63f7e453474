package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine abilities run in, with the cache its abilities share (by key).
 */
public class AbilityEngine {
    private final Map<String, Object> cache = new ConcurrentHashMap<>();
    private static volatile FreeBlockConfig sConfig;

    /** Starts the dynamic-card abilities with the given set-up, kept for them. */
    public static void init(FreeBlockConfig config) {
        sConfig = config;
    }

    public Map<String, Object> getCache() {
        return cache;
    }
}
