/*
 * Represents a reception-assistant management card in the chat, built from a loosely typed slot
 * map. parse accepts only slots with the expected skill, renderer, non-blank id and payload view,
 * and returns null otherwise. Missing or mistyped payload fields fall back to defaults instead of
 * failing. buildActions turns the parsed status into a list of quick-action prompts.
 */
package unnamed

import com.galnetra.work.aichat.components.markdown.items.slot.SlotItem
import com.galnetra.work.aichat.model.ChatItem

data class ManageReceptionItem(
    val slotId: String,
    val date: String,
    val levels: List<String>,
    val status: String,
    val pending: String,
    val knowledge: String,
    val metricCount: Int?,
    val metrics: List<ReceptionMetric>
) : ChatItem(), SlotItem {
    override val cardSource: String = "reply"

    override val cardType: String = "1688_manage_reception"

    /**
     * Exposure tracking is keyed by the slot id, so each card instance is counted separately.
     */
    override val exposureContentKey: String
        get() = slotId

    /**
     * Always returns four actions in a fixed order: refresh, range, resume or pause, knowledge.
     */
    fun buildActions(): List<ManageAction> = buildList {
        add(ManageAction(id = "refresh", label = "刷新总览", prompt = "刷新接待助手数据总览"))
        add(ManageAction(id = "range", label = "调整接待范围", prompt = "我要调整接待助手的买家等级范围"))
        // Only the exact status "paused" offers resume; "unknown" and every other value offer
        // pause.
        if (status == "paused") {
            add(ManageAction(id = "resume", label = "恢复接待", prompt = "我要恢复接待助手，请先向我确认"))
        } else {
            add(ManageAction(id = "pause", label = "暂停接待", prompt = "我要暂停接待助手，请先向我确认"))
        }
        add(ManageAction(id = "knowledge", label = "查看待完善知识", prompt = "查看接待助手待完善知识"))
    }

    companion object {
        fun parse(slot: Map<*, *>): ManageReceptionItem? {
            if (slot["skillId"] != "1688-cowboy" || slot["renderer"] != "manage_reception") return null
            val slotId = (slot["id"] as? String)?.takeIf { it.isNotBlank() } ?: return null
            val payload = slot["payload"] as? Map<*, *> ?: return null
            if (payload["view"] != "manage_reception") return null
            // A missing or non-list value leaves metricCount null, which is distinct from 0 for an
            // empty list. With 10 metrics, metricCount is 10 and at most 8 are kept. Non-map
            // entries are dropped after take(8), so fewer than 8 can remain.
            val metricValues = payload["metrics"] as? List<*>
            // Only the first eight metrics are shown; metricCount keeps the full size
            val metrics = metricValues.orEmpty().take(8).mapNotNull { raw ->
                val item = raw as? Map<*, *> ?: return@mapNotNull null
                // Name tries "name", then "metricName", skipping empty strings, before the
                // placeholder; value tries "value", then "metricValue".
                ReceptionMetric(
                    name = (item["name"] as? String)?.takeIf { it.isNotEmpty() }
                        ?: (item["metricName"] as? String)?.takeIf { it.isNotEmpty() }
                        ?: "指标",
                    value = stringValueOrNull(item["value"]) ?: stringValueOrNull(item["metricValue"]) ?: "undefined",
                    unit = stringValueOrNull(item["unit"]).orEmpty()
                )
            }
            // Non-string entries in levels are discarded, and an empty status becomes "unknown".
            return ManageReceptionItem(
                slotId = slotId,
                date = stringValueOrNull(payload["date"]).orEmpty(),
                levels = (payload["levels"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                status = stringValueOrNull(payload["status"])?.takeIf { it.isNotEmpty() } ?: "unknown",
                pending = stringValueOrNull(payload["pending_inquiries"]) ?: "暂不可用",
                knowledge = stringValueOrNull(payload["knowledge_total"]) ?: "暂不可用",
                metricCount = metricValues?.size,
                metrics = metrics
            )
        }

        /**
         * Numbers and booleans are stringified, so 3.5 becomes "3.5" and true becomes "true";
         * null, lists, maps and other types give null.
         */
        fun stringValueOrNull(value: Any?): String? = when (value) {
            is String -> value
            is Number, is Boolean -> value.toString()
            else -> null
        }
    }
}
