package unnamed

import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingChannelResult

/**
 * What a multi-channel preview hands to the sourcing list page on "view more": the scenario's wire
 * value, the query, every channel with the results already shown, the channel selected on the
 * card, and the request and conversation the card belongs to.
 */
data class SourcingPayloadKey(
    val scenario: String,
    val query: String,
    val channels: List<SourcingChannelResult>,
    val selectedChannelKey: String?,
    val requestId: String,
    val conversationId: String,
)
