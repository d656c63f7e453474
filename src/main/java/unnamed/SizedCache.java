package unnamed;

import android.nirvana.core.cache.api.ISize;

import java.util.Collection;

/**
 * A cache of sized values by key.
 */
public interface SizedCache<K> {
    /** @return false when the value cannot be kept (e.g. larger than the cache) */
    boolean put(K key, ISize value);

    ISize get(K key);

    ISize remove(K key);

    Collection<K> keys();
}
