/*
 * Publishes auth results to collectors of sharedFlow without suspending the caller; a result that
 * cannot be buffered is only logged, never delivered.
 */
package unnamed

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object AlibabaAuthEventBus {

    private const val TAG = "AccioWork-AlibabaAuthEventBus"

    private val mutableFlow = MutableSharedFlow<AuthResult>(extraBufferCapacity = 1)
    val sharedFlow: SharedFlow<AuthResult> = mutableFlow.asSharedFlow()

    fun emitResult(result: AuthResult) {
        // This fails only while a collector is still behind and the single extra buffer slot is
        // full.
        if (!mutableFlow.tryEmit(result)) {
            DplLogger.logError(TAG, "Failed to emit Alibaba auth callback result success=${result.success}")
        }
    }
}
