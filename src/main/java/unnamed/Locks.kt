/*
 * Inline helpers that run a block while holding a lock and always release it in finally, even when
 * the block throws.
 */
package unnamed

import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantReadWriteLock

/** 读写锁辅助函数：在读锁内执行 non-suspend 临界区。 */
internal inline fun <T> ReentrantReadWriteLock.withReadLock(action: () -> T): T =
    readLock().withLock { action() }

/** 互斥锁辅助函数：non-suspend 临界区包装。 */
internal inline fun <T> Lock.withLock(action: () -> T): T {
    lock()
    try {
        return action()
    } finally {
        unlock()
    }
}

/** 写锁辅助函数：先释放当前线程持有的读锁，持写锁执行后再恢复读锁。 */
internal inline fun <T> ReentrantReadWriteLock.withWriteLockReleasingReads(action: () -> T): T {
    // A read hold cannot be upgraded, so asking for the write lock while holding reads would block
    // forever. Reads are dropped first unless this thread already writes, and another writer may
    // run in between, so action must re-read shared state.
    val readLock = readLock()
    val currentWriteHolds = writeHoldCount
    val currentReadHolds = if (currentWriteHolds == 0) readHoldCount else 0
    repeat(currentReadHolds) {
        readLock.unlock()
    }
    val writeLock = writeLock()
    writeLock.lock()
    return try {
        action()
    } finally {
        // Reads are taken back while the write lock is still held, so no other writer can get in
        // before they are restored.
        repeat(currentReadHolds) {
            readLock.lock()
        }
        writeLock.unlock()
    }
}
