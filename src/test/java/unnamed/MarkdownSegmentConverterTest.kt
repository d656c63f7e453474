/*
 * Checks two steps that turn markdown into chat items. MarkdownSegmentConverter.convertSegments
 * merges adjacent text and looks slot segments up in a map of slot items.
 * MarkdownItemParser.parseMarkdown parses the text, converts it and gives each item a render key
 * built from a source key. The @Before step hands SourcingBase the Robolectric application context
 * before each test. Here the channel-less PRODUCT slot and an id absent from the map produce no
 * item.
 */
package unnamed

import com.galnetra.work.aichat.components.markdown.SegmentType
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingChannelContent
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingChannelResult
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.alibaba.android.sourcingbase.SourcingBase

/** How an answer's markdown segments become chat items: merged text, and sourcing slots as preview cards. */
@RunWith(RobolectricTestRunner::class)
class MarkdownSegmentConverterTest {

    @Before
    fun context() {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication())
    }

    /**
     * Builds a channel result whose first three strings all equal the key and that holds one
     * supplier card. Whichever field the card reads as channelKeyAlias therefore equals the key.
     */
    private fun channel(key: String) = SourcingChannelResult(
        key, key, key, 1, 10, null, null,
        SourcingChannelContent.SuppliersContent(listOf(SupplierCard("c1", "Acme", "CN")), emptyList())
    )

    @Test
    fun textIsMergedAndSupplierSlotBecomesOneCard() {
        val slots = mapOf(
            "s1" to MultiChannelSourcingSlotItem(SourcingScenario.SUPPLIER, "pumps", listOf(channel("alibaba"), channel("1688"))),
            "s2" to MultiChannelSourcingSlotItem(SourcingScenario.PRODUCT, "empty", emptyList())
        )
        val items = MarkdownSegmentConverter.convertSegments(
            listOf(
                MarkdownSegment(SegmentType.TEXT, "Here are"),
                MarkdownSegment(SegmentType.TEXT, "suppliers:"),
                MarkdownSegment(SegmentType.SLOT, "", mapOf("slotId" to "s1")),
                MarkdownSegment(SegmentType.SLOT, "", mapOf("slotId" to "s2")),
                MarkdownSegment(SegmentType.SLOT, "", mapOf("slotId" to "missing"))
            ),
            contentSlots = slots
        )
        // Five segments give two items: the two texts merge into one, s1 becomes a card, and s2
        // and the unknown id are dropped.
        assertEquals(2, items.size)
        // Merged text pieces are joined with a blank line.
        assertEquals("Here are\n\nsuppliers:", (items[0] as MarkdownTextItem).rawText)
        val card = items[1] as MultiChannelSupplierCard
        assertEquals("s1", card.slotId)
        assertEquals("pumps", card.query)
        // No channel chosen yet: the first is shown; choosing another switches to it.
        assertEquals("alibaba", card.selectedChannel?.channelKeyAlias)
        card.selectChannel("1688")
        assertEquals("1688", card.selectedChannel?.channelKeyAlias)
        // selectionKey is still null after selectChannel, so selecting a channel does not set it.
        assertTrue(card.selectionKey == null)
    }

    @Test
    fun answerMarkdownBecomesKeyedItemsWithTheSlotCard() {
        val slots = mapOf("s1" to MultiChannelSourcingSlotItem(SourcingScenario.SUPPLIER, "pumps", listOf(channel("alibaba"))))
        // sourceKey is the first part of each item's render key.
        val items = MarkdownItemParser.parseMarkdown(
            "Found these:\n\n```kotlin\nval a = 1\n```\n\n:::slot[s1]\n",
            contentSlots = slots,
            sourceKey = "req-1"
        )
        assertEquals(listOf("MarkdownTextItem", "CodeBlockChatItem", "MultiChannelSupplierCard"), items.map { it.javaClass.simpleName })
        assertEquals("kotlin", (items[1] as CodeBlockChatItem).language)
        val card = items[2] as MultiChannelSupplierCard
        // The render key is the source key, the item index 2 and the item's class name, joined by
        // slashes.
        assertEquals("req-1/2/MultiChannelSupplierCard", card.renderKey)
        assertEquals("req-1", card.renderSourceKey)
        // Whitespace-only input gives an empty list.
        assertTrue(MarkdownItemParser.parseMarkdown("  \n").isEmpty())
    }

    @Test
    fun paragraphsAroundADiagramStaySeparateParagraphs() {
        // The mermaid fence yields no item of its own here. The list and the paragraph around it
        // become one text item with a blank line between them.
        val items = MarkdownItemParser.parseMarkdown("- one\n- two\n\n```mermaid\ngraph TD\n```\n\nAfter the list.")
        assertEquals("- one\n- two\n\nAfter the list.", (items.single() as MarkdownTextItem).rawText)
    }
}
