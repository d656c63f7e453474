/*
 * Looks up the view model's stored value for a key, returning an empty string when none exists.
 */
package com.galnetra.work.aichat

import unnamed.SourcingSelectionKey

private class SelectedSourcingChannelFunction(
    private val receiver: AIChatViewModel,
) : (SourcingSelectionKey) -> String {
    override fun invoke(p1: SourcingSelectionKey): String =
        receiver.getStoredValue(p1).orEmpty()
}
