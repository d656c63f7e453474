/*
 * Card for the supplier sourcing scenario that hands query, channel results and a slot id (empty
 * by default) to BaseCard under type multi_channel_supplier_preview.
 */
package unnamed

import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingChannelResult
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingScenario

class MultiChannelSupplierCard(
    query: String,
    channels: List<SourcingChannelResult>,
    slotId: String = ""
) : BaseCard(
    scenario = SourcingScenario.SUPPLIER,
    query = query,
    channels = channels,
    slotId = slotId
) {
    override val cardType = "multi_channel_supplier_preview"
}
