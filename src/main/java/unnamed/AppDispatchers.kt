package unnamed

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The dispatchers the app's background work runs on. */
object AppDispatchers {
    fun background(): CoroutineDispatcher = Dispatchers.Default
}
