/*
 * Broadcasts trimmed conversation title changes app-wide, ignoring blank ids or titles.
 */
package com.galnetra.work.sidebar

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

object ConversationTitleBus {
    data class Event(val conversationId: String, val title: String)

    /**
     * With no collectors, events are lost; with collectors, tryEmit drops an event once eight are
     * buffered.
     */
    private val _events = MutableSharedFlow<Event>(extraBufferCapacity = 8)
    val events: SharedFlow<Event> = _events

    fun publish(conversationId: String, title: String) {
        val cid = conversationId.trim()
        val t = title.trim()
        if (cid.isEmpty()) return
        if (t.isEmpty()) return
        _events.tryEmit(Event(cid, t))
    }
}
