/*
 * Parses one message extension with fastjson and passes it to
 * SourcingResponseParser.firstContentSlot. The first content slot must come back keyed by its id,
 * as a multi-channel item with the product scenario. Product entries are paired with productsInfo
 * entries by position, and a channel with no products is left out.
 */
package unnamed

import com.alibaba.fastjson.JSON
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingChannelContent
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingScenario
import org.junit.Assert.assertEquals
import org.junit.Test

/** A multi-channel sourcing slot of a message (J064): details merge into candidates, empty channels drop. */
class SourcingResponseParserTest {

    @Test
    fun multiChannelSlot() {
        val ext = JSON.parseObject(
            """{"contentSlots":[{"id":"s1","data":{"query":"mugs","pagedSearch":{"scenario":"product","currency":" USD "},
              "results":[{"channelId":"1688","products":[{"productId":"p1","productName":"Mug"},{"productId":"p2"}],
                          "productsInfo":[{"price":"1.2"},{}]},
                         {"channelId":"alibaba","products":[]}]}}]}"""
        )
        val (key, slot) = SourcingResponseParser.firstContentSlot(ext)!!
        assertEquals("s1", key)
        val item = slot as MultiChannelSourcingSlotItem
        assertEquals(SourcingScenario.PRODUCT, item.scenario)
        val channel = item.channels.single()
        assertEquals("1688.com", channel.displayNameAlias)
        val cards = (channel.content as SourcingChannelContent.ProductsContent).cardItems
        assertEquals(listOf("Mug"), cards.map { it.title })
        // The price comes from the productsInfo entry at the product's index, and dataSource is
        // the channel id.
        assertEquals("1.2", cards[0].price)
        assertEquals("1688", cards[0].dataSource)
        // p2 has no name and gives no card, yet totalCount is 2, so the count follows the raw
        // product list rather than the cards.
        assertEquals(2, channel.totalCount)
        // The channel's paged search holds its own channelId and the currency trimmed of spaces;
        // query and scenario are not copied in.
        assertEquals(mapOf("channelId" to "1688", "currency" to "USD"), channel.pagedSearch)
    }
}
