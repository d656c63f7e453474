package unnamed

import com.galnetra.work.aichat.components.markdown.items.slot.SlotItem
import com.galnetra.work.aichat.model.ChatItem

/**
 * A content slot the agent's skill renders as a read-only web page: the slot id, the page url and
 * the slot's fields (payload, styles) handed to the page.
 */
data class SlotItemVariant(
    val slotItemId: String,
    val url: String,
    val props: Map<String, Any?>
) : ChatItem(), SlotItem {
    override val cardType: String = "content_slot"

    override val cardSource: String = "reply"

    override val exposureContentKey: String
        get() = slotItemId

    companion object {
        /** A slot with an id and an https page url; any other slot gives null. */
        fun fromMap(map: Map<String, Any?>): SlotItemVariant? {
            val id = (map["id"] ?: map["slotId"])?.toString()?.trim().orEmpty()
            val url = map["url"]?.toString()?.trim().orEmpty()
            if (id.isEmpty() || !url.startsWith("https://")) return null
            return SlotItemVariant(id, url, map)
        }
    }
}
