package unnamed

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The dispatchers the work code runs its coroutines on: [c] for network and disk, [a] for
 * computation, [e] for the main thread (its [Main.a] runs at once when already there).
 */
object n33 {
    fun a(): CoroutineDispatcher = Dispatchers.Default

    fun c(): CoroutineDispatcher = Dispatchers.IO

    fun e(): Main = Main

    object Main {
        fun a(): CoroutineDispatcher = Dispatchers.Main.immediate
    }
}
