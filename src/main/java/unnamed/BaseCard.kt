package unnamed

import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingChannelResult
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingScenario
import com.galnetra.work.aichat.model.ChatItem

/**
 * A multi-channel sourcing preview card: the query, its channels and the channel shown. With no
 * channel chosen yet (or one the card does not have) the first channel is shown.
 */
abstract class BaseCard(
    val scenario: SourcingScenario,
    val query: String,
    val channels: List<SourcingChannelResult>,
    val slotId: String = ""
) : ChatItem() {

    var selectedChannelKey: String? = null

    val selectedChannel: SourcingChannelResult?
        get() = channels.firstOrNull { it.channelKeyAlias == selectedChannelKey } ?: channels.firstOrNull()

    /** Where the chosen channel is kept across rebinds: null until the card has a slot and a conversation. */
    val selectionKey: SourcingSelectionKey?
        get() = if (slotId.isEmpty() || itemContext.conversationId.isEmpty()) null
        else SourcingSelectionKey(itemContext.conversationId, slotId, scenario)

    fun selectChannel(channelKey: String) {
        selectedChannelKey = channelKey
    }
}
