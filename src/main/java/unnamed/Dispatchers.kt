package unnamed

import kotlinx.coroutines.CoroutineDispatcher

/** The coroutine dispatchers holders run on: the main thread, and the shared IO pool for work off it. */
object Dispatchers {
    fun mainDispatcher(): CoroutineDispatcher = kotlinx.coroutines.Dispatchers.Main

    fun backgroundDispatcher(): CoroutineDispatcher = kotlinx.coroutines.Dispatchers.IO

    /** The dispatcher the billing client's scope runs on: the main thread, where the purchase sheet opens. */
    fun getDispatcher(): CoroutineDispatcher = kotlinx.coroutines.Dispatchers.Main
}
