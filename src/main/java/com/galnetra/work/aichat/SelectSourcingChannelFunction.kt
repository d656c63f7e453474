/*
 * Exposes the view model's bindChannel as a function taking a selection key and a channel string.
 */
package com.galnetra.work.aichat

import unnamed.SourcingSelectionKey

private class SelectSourcingChannelFunction(
    private val receiver: AIChatViewModel,
) : (SourcingSelectionKey, String) -> Unit {
    override fun invoke(p1: SourcingSelectionKey, p2: String) =
        receiver.bindChannel(p1, p2)
}
