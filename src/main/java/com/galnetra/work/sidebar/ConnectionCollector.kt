package com.galnetra.work.sidebar

import kotlinx.coroutines.flow.FlowCollector

// Refreshes the list for the conversation key of every title event
    class ConnectionCollector(private val model: SidebarViewModel) : FlowCollector<ConversationTitleBus.TitleEvent> {
        override suspend fun emit(value: ConversationTitleBus.TitleEvent) {
            // Passes on only the event's conversationKey, once per event.
            model.refreshListOnTitleChange(value.conversationKey)
        }
    }
