/*
 * Copies each runtime detail state, including null, into the view model's plugin catalog, so a
 * null emission replaces the previous value rather than keeping it.
 */
package com.galnetra.work.home

import com.galnetra.work.runtime.AccioWorkRuntime
import kotlinx.coroutines.flow.FlowCollector

internal class RuntimeStateCollector(private val model: AccioWorkFragmentViewModel) : FlowCollector<AccioWorkRuntime.DetailState?> {
    override suspend fun emit(value: AccioWorkRuntime.DetailState?) {
        onRuntimeStateChanged(value)
    }

    suspend fun onRuntimeStateChanged(state: AccioWorkRuntime.DetailState?) {
        model._pluginCatalog.value = state
    }
}
