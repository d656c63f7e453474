/*
 * Runs block while holding lock's monitor and returns its result, releasing the lock even when
 * block throws.
 */
package unnamed

import kotlinx.coroutines.InternalCoroutinesApi

internal object SynchronizedHelper {
    @InternalCoroutinesApi
    @JvmStatic
    fun <T> synchronizedBlock(lock: Any, block: () -> T): T =
        kotlin.synchronized(lock) {
            block.invoke()
        }
}
