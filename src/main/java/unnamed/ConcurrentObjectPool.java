/*
 * A bounded, thread-safe pool of PoolableItem objects on a lock-free queue, active only while
 * PoolSwitch reports that it is enabled.
 */
package unnamed;

import com.taobao.tcommon.core.Pool;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConcurrentObjectPool implements Pool<PoolableItem> {
    public static final int DEFAULT_CAPACITY = 50;
    public final Queue<PoolableItem> pool;
    public final int capacity;

    public ConcurrentObjectPool() {
        this(DEFAULT_CAPACITY);
    }

    public ConcurrentObjectPool(int capacity) {
        this.capacity = capacity;
        this.pool = new ConcurrentLinkedQueue<>();
    }

    @Override
    public PoolableItem offer() {
        // Returns null when the pool is disabled or empty, so callers must be ready to create a
        // new item.
        return PoolSwitch.isEnabled() ? this.pool.poll() : null;
    }

    @Override
    public boolean recycle(PoolableItem item) {
        // The item is reset even when it is then refused. It is kept only while the switch is on
        // and the queue holds fewer than capacity items, for example 49 or fewer with the default
        // of 50.
        if (item != null) item.reset();
        return item != null && PoolSwitch.isEnabled() && this.pool.size() < this.capacity ? this.pool.offer(item) : false;
    }
}
