/*
 * Pulls promotion UI models out of a JSON config string. Each public parser locates one position
 * object by its positionKey, turns its items array into a map from fieldKey to text and optional
 * action, and then builds its model, returning null when a required field is absent. Any malformed
 * JSON, missing position or missing required field yields null instead of throwing.
 */
package unnamed

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

object PromotionPanelParser {
    data class Field(val text: String, val action: AccioWorkDynamicCopyAction?)

    private const val panelTitleKey = "panelTitle"
    private const val panelSubTitleKey = "panelSubTitle"
    private const val iconKey = "icon"
    private const val actionKey = "action"

    fun parseFreeCreditsPanel(raw: String?): AccioWorkFreeDailyCreditsPanel? {
        // Passes false for respectEnable, so this panel is found even when its enable flag is
        // false.
        val position = findPositionObject(raw, "free_daily_credits_panel", false) ?: return null
        val fields = parseFields(position)
        val title = fields[panelTitleKey]?.text?.takeIf { it.isNotEmpty() } ?: return null
        val subtitle = fields[panelSubTitleKey]?.text.orEmpty()
        val iconUrl = fields[iconKey]?.text?.takeIf { it.isNotEmpty() }
        // The count template comes from meta.count rather than from the items, and numeric values
        // are stringified, so a count of 3 yields "3".
        val countTemplate = parseString(position.getJSONObject("meta")?.get("count"))
        return AccioWorkFreeDailyCreditsPanel(
            title = title,
            subtitle = subtitle,
            iconUrl = iconUrl,
            count = countTemplate,
        )
    }

    fun parseSubscriptionNotice(raw: String?): PromotionNotice? {
        val position = findPositionObject(raw, "app_subscription_promotion_notice", true) ?: return null
        val fields = parseFields(position)
        val title = fields[panelTitleKey]?.text?.takeIf { it.isNotEmpty() } ?: return null
        // The notice needs an action field carrying an action that passes isValidActionUrl; that
        // same field's text becomes buttonText.
        val action = fields[actionKey]?.action?.takeIf { it.isValidActionUrl } ?: return null
        return PromotionNotice(
            title = title,
            subtitle = fields[panelSubTitleKey]?.text.orEmpty(),
            iconUrl = fields[iconKey]?.text?.takeIf { it.isNotEmpty() },
            buttonText = fields[actionKey]?.text.orEmpty(),
            actionUrl = action.actionUrl,
            campaignId = getCampaignId(position),
        )
    }

    fun parseTopRightPromotion(raw: String?): PromotionTopRight? {
        val position = findPositionObject(raw, "app_subscription_promotion_topright", true) ?: return null
        val fields = parseFields(position)
        // Both the action and its text come from the same action field, and either one missing
        // drops the whole promotion.
        val action = fields[actionKey]?.action?.takeIf { it.isValidActionUrl } ?: return null
        val text = fields[actionKey]?.text?.takeIf { it.isNotEmpty() } ?: return null
        return PromotionTopRight(
            text = text,
            actionUrl = action.actionUrl,
            campaignId = getCampaignId(position),
        )
    }

    private fun getCampaignId(position: JSONObject): String? {
        // Returns the trimmed meta.campaignId, or null when it is missing, blank or neither a
        // string nor a number.
        parseString(position.getJSONObject("meta")?.get("campaignId"))?.trim()?.takeIf { it.isNotEmpty() }?.let {
            return it
        }
        return null
    }

    private fun parseFields(position: JSONObject): Map<String, Field> {
        // A missing items array is treated as empty, so the resulting map is empty and every
        // required-field check fails.
        val items = position.getJSONArray("items") ?: JSONArray()
        return (0 until items.size).mapNotNull { index -> items.getJSONObject(index) }.mapNotNull { item ->
            val key = item.getString("fieldKey").orEmpty().trim()
            // Items without a usable fieldKey are dropped; for duplicate keys, toMap keeps the
            // last item.
            if (key.isEmpty()) return@mapNotNull null
            // defaultText wins over text when both are present, and if neither is a string or
            // number the text becomes "".
            val text = (parseString(item.get("defaultText")) ?: parseString(item.get("text"))).orEmpty().trim()
            key to Field(
                text = text,
                action = parseAction(item.getJSONObject(actionKey)),
            )
        }.toMap()
    }

    private fun parseAction(raw: JSONObject?): AccioWorkDynamicCopyAction? {
        raw ?: return null
        val actionType = raw.getString("actionType").orEmpty().trim()
        val actionUrl = raw.getString("actionUrl").orEmpty().trim()
        // An action needs both a non-blank actionType and a non-blank actionUrl, otherwise the
        // field has no action.
        if (actionType.isEmpty() || actionUrl.isEmpty()) return null
        return AccioWorkDynamicCopyAction(actionType = actionType, actionUrl = actionUrl)
    }

    private fun findPositionObject(raw: String?, positionKey: String, respectEnable: Boolean): JSONObject? {
        if (raw.isNullOrBlank()) return null
        // JSON.parse can return an object or an array; any parse exception is swallowed into null.
        val root = runCatching { JSON.parse(raw) }.getOrNull() ?: return null
        return flattenPositions(root).firstOrNull { position ->
            val key = position.getString("positionKey").orEmpty().trim()
            if (key != positionKey) return@firstOrNull false
            // Only an explicit enable false rejects a position; a missing enable counts as
            // enabled.
            !respectEnable || position.getBoolean("enable") != false
        }
    }

    /**
     * Follows "data" wrappers down recursively, so {"data":{"data":[...]}} reaches the array. An
     * array's elements are taken as they are without further unwrapping, and an object counts as a
     * position only when it has a positionKey.
     */
    private fun flattenPositions(raw: Any?): List<JSONObject> {
        return when (raw) {
            is JSONArray -> (0 until raw.size).mapNotNull { index -> raw.getJSONObject(index) }
            is JSONObject -> when {
                raw.containsKey("data") -> flattenPositions(raw.get("data"))
                raw.containsKey("positionKey") -> listOf(raw)
                else -> emptyList()
            }
            else -> emptyList()
        }
    }

    /**
     * Only strings and numbers count as text; booleans, objects and null give null.
     */
    private fun parseString(raw: Any?): String? = when (raw) {
        is String -> raw
        is Number -> raw.toString()
        else -> null
    }
}
