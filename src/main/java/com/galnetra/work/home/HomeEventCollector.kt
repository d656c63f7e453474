/*
 * Routes each emitted chat launch to the fragment, which opens the chat for an OpenChat launch.
 */
package com.galnetra.work.home

import kotlinx.coroutines.flow.FlowCollector

internal class HomeEventCollector(
    private val fragment: AccioWorkFragment
) : FlowCollector<ChatLaunch> {

    override suspend fun emit(value: ChatLaunch) {
        when (value) {
            is ChatLaunch.OpenChat -> fragment.openChat(value)
        }
    }
}
