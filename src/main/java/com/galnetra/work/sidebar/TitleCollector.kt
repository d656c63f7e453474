package com.galnetra.work.sidebar

import kotlinx.coroutines.flow.FlowCollector

// Hands every emitted value on to removeConversation
class TitleCollector(private val model: SidebarViewModel) : FlowCollector<String> {
        override suspend fun emit(value: String) {
            // Each emitted string triggers one removeConversation call, repeats included.
            model.removeConversation(value)
        }
    }
