/*
 * Forwards network lifecycle callbacks to a single replaceable delegate, guarded by a read/write
 * lock. Callbacks can run concurrently with one another, while installing or clearing the delegate
 * is exclusive. Callbacks are silently dropped when no delegate is set. A process-wide instance is
 * created lazily through the nested holder.
 */
package unnamed;

import com.taobao.network.lifecycle.INetworkLifecycle;

import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A thread-safe delegate for {@link INetworkLifecycle}.
 */
public class LockedNetworkLifecycle implements INetworkLifecycle {
    public Lock readLock;
    public Lock writeLock;
    public INetworkLifecycle delegate;

    /**
     * The JVM initialises this holder on first access, so the singleton is built once, without
     * explicit locking.
     */
    public static final class InstanceHolder {
        public static final LockedNetworkLifecycle INSTANCE;

        static {
            INSTANCE = new LockedNetworkLifecycle();
        }

        public static LockedNetworkLifecycle getInstance() {
            return INSTANCE;
        }
    }

    public static LockedNetworkLifecycle getInstance() {
        return InstanceHolder.getInstance();
    }

    public LockedNetworkLifecycle() {
        ReadWriteLock lock = new ReentrantReadWriteLock();
        readLock = lock.readLock();
        writeLock = lock.writeLock();
    }

    /**
     * The first installer wins; later calls are ignored until clearDelegate runs.
     */
    public void setDelegateIfAbsent(INetworkLifecycle lifecycle) {
        writeLock.lock();
        try {
            if(this.delegate == null){
                this.delegate = lifecycle;
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Clears whatever delegate is set; the argument is never compared with it.
     */
    public void clearDelegate(INetworkLifecycle lifecycle) {
        writeLock.lock();
        try {
            this.delegate = null;
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public void onRequest(String requestId, String bizId, Map<String, Object> requestInfo) {
        // The read lock is held for the whole delegate call, so a clear waits for in-flight
        // callbacks and the delegate cannot change mid-call. A delegate must not call
        // setDelegateIfAbsent or clearDelegate from inside a callback, because
        // ReentrantReadWriteLock cannot upgrade a held read lock and the thread would block.
        readLock.lock();
        try {
            if(delegate != null) {
                delegate.onRequest(requestId, bizId, requestInfo);
            }
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public void onFinished(String requestId, Map<String, Object> bizInfo) {
        readLock.lock();
        try {
            if(delegate != null) {
                delegate.onFinished(requestId, bizInfo);
            }
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public void onEvent(String requestId, String event,  Map<String, Object> eventInfo) {
        readLock.lock();
        try {
            if(delegate != null) {
                delegate.onEvent(requestId, event, eventInfo);
            }
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public void onError(String requestId, Map<String, Object> bizInfo) {
        readLock.lock();
        try {
            if(delegate != null) {
                delegate.onError(requestId, bizInfo);
            }
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public void onCancel(String requestId,  Map<String, Object> bizInfo) {
        readLock.lock();
        try {
            if(delegate != null) {
                delegate.onCancel(requestId, bizInfo);
            }
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public void onValidRequest(String requestId, String eventType, Map<String, Object> bizInfo) {
        readLock.lock();
        try {
            if(delegate != null) {
                delegate.onValidRequest(requestId, eventType, bizInfo);
            }
        } finally {
            readLock.unlock();
        }
    }
}
