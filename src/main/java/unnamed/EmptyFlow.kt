/*
 * A Flow that completes as soon as it is collected, emitting nothing.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal object EmptyFlow : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Nothing emitted
    }
}
