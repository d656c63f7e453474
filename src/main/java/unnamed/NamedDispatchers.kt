/*
 * Creates coroutine dispatchers backed by a scheduled pool of named daemon threads.
 */
package unnamed

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

internal object NamedDispatchers {
    @DelicateCoroutinesApi
    fun newNamedDispatcher(nThreads: Int, name: String): ExecutorCoroutineDispatcher {
        require(nThreads >= 1) { "Expected at least one thread, but $nThreads specified" }
        val threadNumber = AtomicInteger()
        val executor = Executors.newScheduledThreadPool(nThreads) { runnable ->
            newNamedThread(nThreads, name, threadNumber, runnable)
        }
        return executor.asCoroutineDispatcher()
    }

    private fun newNamedThread(nThreads: Int, name: String, threadNumber: AtomicInteger, runnable: Runnable): Thread {
        // A one-thread pool uses the bare name. Larger pools number their threads from 1, such as
        // "io-1" and "io-2", from one counter per dispatcher. Daemon threads do not keep the JVM
        // alive.
        val threadName = if (nThreads == 1) name else "$name-${threadNumber.incrementAndGet()}"
        val result = Thread(runnable, threadName)
        result.isDaemon = true
        return result
    }
}
