package unnamed

import java.util.concurrent.atomic.AtomicLong

/**
 * Sends one page event to two sinks: the log (written on the log executor) and UT (sent on the
 * main thread). Neither sink may throw into the caller: a refused hand-off counts as a submit
 * failure, an exception inside a sink as a write failure. The counters travel with later events.
 */
class PageEventTracker(
    private val executeLog: (Runnable) -> Unit,
    private val postMain: (Runnable) -> Boolean,
    private val logToTLog: (PageEvent) -> Unit,
    private val sendToUt: (PageEvent) -> Unit,
) {
    val tlogSubmitFailures = AtomicLong()
    val utSubmitFailures = AtomicLong()
    val tlogWriteFailures = AtomicLong()
    val utWriteFailures = AtomicLong()

    fun submit(event: PageEvent) {
        try {
            executeLog(Runnable {
                try {
                    logToTLog(event)
                } catch (e: Throwable) {
                    tlogWriteFailures.incrementAndGet()
                }
            })
        } catch (e: Throwable) {
            tlogSubmitFailures.incrementAndGet()
        }
        val posted = try {
            postMain(Runnable {
                try {
                    sendToUt(event)
                } catch (e: Throwable) {
                    utWriteFailures.incrementAndGet()
                }
            })
        } catch (e: Throwable) {
            false
        }
        if (!posted) utSubmitFailures.incrementAndGet()
    }
}
