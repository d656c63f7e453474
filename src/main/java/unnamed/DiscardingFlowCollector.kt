/*
 * A flow collector that accepts every emitted value and ignores it.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

object DiscardingFlowCollector : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {}
}
