/*
 * Combines an array of flows into one flow of arrays that holds each flow's latest value and emits
 * again whenever any source emits.
 */
package com.galnetra.work.sidebar

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combineTransform

class CombineFlow(
    private val flows: Array<Flow<Any?>>
) : Flow<Array<Any?>> {
    override suspend fun collect(collector: FlowCollector<Array<Any?>>) {
        combineTransform<Any?, Array<Any?>>(*flows) { values ->
            emitCombinedValues(values)
        }.collect(collector)
    }
}
