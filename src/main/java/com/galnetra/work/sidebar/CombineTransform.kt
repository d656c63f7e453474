package com.galnetra.work.sidebar

import kotlinx.coroutines.flow.FlowCollector

// Passes the latest values of all combined flows on unchanged
suspend fun FlowCollector<Array<Any?>>.emitCombinedValues(values: Array<Any?>) {
    // Emits one array per combine update, ordered like the source flows.
    emit(values)
}
