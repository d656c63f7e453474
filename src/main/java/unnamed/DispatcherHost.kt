package unnamed

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher

/** The dispatchers the work code picks by role: [main] for the main thread, [io] for network and disk. */
object DispatcherHost {
    val main: MainCoroutineDispatcher
        get() = Dispatchers.Main

    fun io(): CoroutineDispatcher = Dispatchers.IO
}
