@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.YieldContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.yieldUndispatched

/**
 * If the coroutine has been cancelled, the call always throws the corresponding
 * [CancellationException] and otherwise just yields invocation of the coroutine.
 */
suspend fun yieldIfNeeded(): Unit = suspendCoroutineUninterceptedOrReturn sc@{ uCont ->
    val context = uCont.context
    // Checked first, so a cancelled coroutine throws even when no yield would happen.
    context.ensureActive()
    // Returns at once without suspending when the continuation is not a DispatchedContinuation.
    val cont = uCont.intercepted() as? DispatchedContinuation<Unit> ?: return@sc Unit
    if (cont.dispatcher.isDispatchNeeded(context)) {
        cont.dispatchYield(context, Unit)
    } else {
        // The marker in the context tells whether the dispatcher turned out to be unconfined
        val yieldContext = YieldContext()
        cont.dispatchYield(context + yieldContext, Unit)
        // Unconfined dispatcher: returns without suspending when yieldUndispatched reports nothing
        // to wait for.
        if (yieldContext.dispatcherWasUnconfined) {
            return@sc if (cont.yieldUndispatched()) COROUTINE_SUSPENDED else Unit
        }
    }
    COROUTINE_SUSPENDED
}
