package com.galnetra.work.sidebar

import com.galnetra.work.runtime.vo.ConversationVO
import kotlinx.coroutines.flow.FlowCollector

// Syncs the observers with every new conversation list
class ConversationListCollector(private val model: SidebarViewModel) : FlowCollector<List<ConversationVO>> {
        override suspend fun emit(value: List<ConversationVO>) {
            // Each emission passes the full list, so an empty list is synced too.
            model.syncTitleObservers(value)
        }
    }
