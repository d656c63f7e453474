/*
 * Carries one slot's event body; getType falls back to an empty string when "type" is absent or
 * not a String.
 */
package unnamed

import com.galnetra.work.aichat.model.ItemContext

public data class ContentSlotEvent(
    val body: Map<String, Any?>,
    val slotId: String,
    val context: ItemContext,
    val readOnly: Boolean = false,
) {
    fun getType(): String = body["type"] as? String ?: ""
}
