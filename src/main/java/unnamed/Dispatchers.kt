package unnamed

import kotlinx.coroutines.CoroutineDispatcher

/** The coroutine dispatcher the billing client's scope runs on. */
object Dispatchers {
    /** The dispatcher the billing client's scope runs on: the main thread, where the purchase sheet opens. */
    fun getDispatcher(): CoroutineDispatcher = kotlinx.coroutines.Dispatchers.Main
}
