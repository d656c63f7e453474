package com.galnetra.work.sidebar

import kotlinx.coroutines.flow.FlowCollector

// Collects the combined values of observeAndBuild and rebuilds on every emission
class CombinedStateCollector(private val model: SidebarViewModel) : FlowCollector<Array<Any?>> {
        /**
         * The values are not read; any emission triggers a full rebuild.
         */
        override suspend fun emit(value: Array<Any?>) {
            model.rebuildList()
        }
    }
