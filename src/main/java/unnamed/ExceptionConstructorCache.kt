/*
 * Caches, per exception class, the mapping function returned by ExceptionsConstructorKt.a in a
 * WeakHashMap, which holds its class keys weakly. A lookup first reads under the read lock. On a
 * miss it moves to the write lock and checks the cache again before computing, so two threads
 * racing on the same class store a single entry.
 */
package unnamed

import java.util.WeakHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.internal.ExceptionsConstructorKt

/**
 * An ExceptionMapper that caches the constructor that is looked up.
 */
object ExceptionConstructorCache : ExceptionMapper() {
    val cacheLock = ReentrantReadWriteLock()

    // access is guarded by cacheLock
    val constructorCache = WeakHashMap<Class<out Throwable>, (Throwable) -> Throwable?>()

    override fun createExceptionMapper(key: Class<out Throwable>): (Throwable) -> Throwable? {
        val readLock = cacheLock.readLock().apply { lock() }
        val cachedConstructor = try {
            constructorCache[key]
        } finally {
            readLock.unlock()
        }
        return cachedConstructor ?: uncachedReflectionMapper(key)
    }

    // Releases held read locks, then looks up or creates the constructor under the write lock.
    private fun uncachedReflectionMapper(key: Class<out Throwable>): (Throwable) -> Throwable? {
        val readLock = cacheLock.readLock()
        // ReentrantReadWriteLock cannot upgrade a read hold to the write lock, so this thread's
        // read holds are dropped first and restored in finally. For example, a readHoldCount of 2
        // means unlock twice, then lock twice. A thread that already holds the write lock may
        // re-enter it, so it drops nothing.
        val releaseCount =
            when {
                cacheLock.writeHoldCount == 0 ->
                    cacheLock.readHoldCount
                else ->
                    0
            }
        repeat(releaseCount) {
            readLock.unlock()
        }
        return cacheLock.writeLock().withLock {
            try {
                when (val cachedConstructor = constructorCache[key]) {
                    null -> {
                        val constructor = ExceptionsConstructorKt.a(key)
                        constructorCache[key] = constructor
                        constructor
                    }
                    else ->
                        cachedConstructor
                }
            } finally {
                repeat(releaseCount) {
                    readLock.lock()
                }
            }
        }
    }
}
