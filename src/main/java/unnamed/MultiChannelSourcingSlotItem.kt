/*
 * Defines the chat item for a multi-channel sourcing slot, which carries the scenario, the query
 * text and one result per channel, and identifies its card through fixed type and source strings.
 */
package unnamed

import com.galnetra.work.aichat.components.markdown.items.slot.SlotItem
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingChannelResult
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingScenario
import com.galnetra.work.aichat.model.ChatItem

data class MultiChannelSourcingSlotItem(
    val scenario: SourcingScenario,
    val query: String,
    val channels: List<SourcingChannelResult>
) : ChatItem(), SlotItem {

    override val cardType: String = "multi_channel_sourcing_slot"

    override val cardSource: String = "reply"
}
