/*
 * A cancellation handler node that forwards the cause to the wrapped handler, reducing repeated or
 * racing onCancel calls to a single call.
 */
package unnamed

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

import kotlin.jvm.Volatile

//_invoked 从0更新为1成功时才调用handler，保证只调用一次
internal class InvokeOnceHandler(
    private val handler: (Throwable?) -> Unit
):JobCancellationHandlerNode(){
    @Volatile
    private var _invoked = UNDEFINED

    override fun onCancel(cause: Throwable?) {
        if (INVOKED_UPDATER.compareAndSet(this, UNDEFINED, COMPLETED)) {
            handler.invoke(cause)
        }
    }

    companion object {
        private val INVOKED_UPDATER = AtomicIntegerFieldUpdater.newUpdater(InvokeOnceHandler::class.java,"_invoked")
        private const val UNDEFINED = 0
        private const val COMPLETED = 1
    }
}
