/*
 * Adapts a coroutine dispatcher to the Java Executor interface: each Runnable is dispatched when
 * the dispatcher says an empty context needs dispatch, and otherwise runs at once on the calling
 * thread.
 */
package unnamed

import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.JvmField
import kotlinx.coroutines.CoroutineDispatcher
import java.util.concurrent.Executor

/**
 * An [Executor] that runs tasks on a [CoroutineDispatcher].
 */
class CoroutineExecutor(@JvmField val dispatcher: CoroutineDispatcher) : Executor {
    override fun execute(block: Runnable) {
        val context = EmptyCoroutineContext
        if (dispatcher.isDispatchNeeded(context)) dispatcher.dispatch(context, block) else block.run()
    }

    override fun toString(): String = dispatcher.toString()
}
