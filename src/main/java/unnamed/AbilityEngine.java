package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine abilities run in, with the cache its abilities share (by key).
 */
public class AbilityEngine {
    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    public Map<String, Object> getCache() {
        return cache;
    }
}
