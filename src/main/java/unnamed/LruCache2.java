/*
 * Keeps values in a map ordered by recent access and evicts from the oldest end whenever the
 * running size total passes the limit.
 */
package unnamed;

import android.nirvana.core.cache.api.ISize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache bounded by the total size of its values: the least recently used go first.
 */
public class LruCache2<K> implements SizedCache<K> {
    private final int maxSize;
    /**
     * Access order true: get and put both move an entry to the tail, so iteration starts at the
     * least recently used.
     */
    private final LinkedHashMap<K, ISize> map = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Always the sum of getSize over the map's current values.
     */
    private int size;

    public LruCache2(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public synchronized boolean put(K key, ISize value) {
        // A value larger than the whole cache is refused rather than emptying it.
        if (key == null || value == null || value.getSize() > maxSize) {
            return false;
        }
        ISize old = map.put(key, value);
        if (old != null) {
            size -= old.getSize();
        }
        size += value.getSize();
        // Example: maxSize 10 holding a=4 then b=5; put c=3 makes 12, evicting a to reach 8. The
        // new entry sits last and alone never exceeds maxSize, so it survives.
        Iterator<Map.Entry<K, ISize>> it = map.entrySet().iterator();
        while (size > maxSize && it.hasNext()) {
            Map.Entry<K, ISize> eldest = it.next();
            size -= eldest.getValue().getSize();
            it.remove();
        }
        return true;
    }

    @Override
    public synchronized ISize get(K key) {
        return map.get(key);
    }

    @Override
    public synchronized ISize remove(K key) {
        ISize old = map.remove(key);
        if (old != null) {
            size -= old.getSize();
        }
        return old;
    }

    @Override
    public synchronized Collection<K> keys() {
        return new ArrayList<>(map.keySet());
    }
}
