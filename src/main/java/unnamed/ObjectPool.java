package unnamed;

import androidx.core.util.Pools;

/**
 * A small pool of reusable objects; acquire gives null when the pool is empty.
 */
public class ObjectPool<T> {
    private final Pools.Pool<T> pool;

    private ObjectPool(Pools.Pool<T> pool) {
        this.pool = pool;
    }

    public static <T> ObjectPool<T> create(int maxSize, boolean threadSafe) {
        return new ObjectPool<>(threadSafe ? new Pools.SynchronizedPool<T>(maxSize) : new Pools.SimplePool<T>(maxSize));
    }

    public T acquire() {
        return pool.acquire();
    }

    /**
     * @return false when the pool is full and the object is dropped
     */
    public boolean release(T object) {
        return pool.release(object);
    }
}
