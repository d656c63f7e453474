/*
 * Fixes BaseCard to the PRODUCT sourcing scenario and passes the query, channel results and
 * optional slot id to it unchanged.
 */
package unnamed

import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingChannelResult
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingScenario

/** The product preview of a multi-channel sourcing slot (scenario PRODUCT). */
class MultiChannelProductCard(
    query: String,
    channels: List<SourcingChannelResult>,
    slotId: String = ""
) : BaseCard(
    scenario = SourcingScenario.PRODUCT,
    query = query,
    channels = channels,
    slotId = slotId
) {
    /**
     * Overrides BaseCard's card type with the key of the product preview.
     */
    override val cardType = "multi_channel_product_preview"
}
