package com.galnetra.work.sidebar

import kotlinx.coroutines.flow.FlowCollector

// Refreshes the list for the conversation key of every title event
    class ConnectionCollector(private val model: SidebarViewModel) : FlowCollector<ConversationTitleBus.Event> {
        override suspend fun emit(value: ConversationTitleBus.Event) {
            // Passes on only the event's conversationKey, once per event.
            model.refreshConversationListOnTitle(value.conversationId)
        }
    }
