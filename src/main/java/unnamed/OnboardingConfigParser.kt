/*
 * Turns a raw onboarding JSON string into an AccioWorkOnboardingConfig keyed by agent, returning
 * EMPTY rather than throwing for blank, malformed or unmatched input. parseOnboardingPlan finds
 * the scene named default, picks a component by exact name or through a fixed fallback chain, and
 * hands it to one of two component parsers. Those parsers build categories, samples and options
 * through smaller parsers, each of which returns null to drop an entry that lacks required text.
 * The JSONObject helpers at the end read lists and strings and ignore values of the wrong type.
 */
package unnamed

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

internal object OnboardingConfigParser {
    private const val ACCIO_COMPONENT = "accio"
    private const val SCENE_DEFAULT = "default"
    private const val WORK_ONBOARDING_CN = "workOnboardingCN"
    private const val WORK_ONBOARDING_CN_V2 = "workOnboardingCNV2"
    private const val WORK_ONBOARDING_CN_V3 = "workOnboardingCNV3"
    private const val WORK_ONBOARDING_V1 = "workOnboardingV1"
    private const val WORK_ONBOARDING_V2 = "workOnboardingV2"
    private const val WORK_ONBOARDING_V3 = "workOnboardingV3"

    /**
     * Names other than the two V3 names get no fallback, so only an exact component match can give
     * them a result.
     */
    fun parseOnboardingPlan(
        raw: String?,
        componentName: String = WORK_ONBOARDING_V3,
    ): AccioWorkOnboardingConfig {
        if (raw.isNullOrBlank()) {
            return AccioWorkOnboardingConfig.EMPTY
        }

        // Parse failures are swallowed here, and a parse that yields null also ends in EMPTY.
        val root = runCatching { JSON.parse(raw) }
            .getOrNull()
            ?: return AccioWorkOnboardingConfig.EMPTY

        // The root may be an array of scenes, an object wrapping them under data, or a single
        // scene object; only the first scene named default is used.
        val componentsByScene = root.toJsonObjects()
        val defaultScene = componentsByScene.firstOrNull { item ->
            item.getString("scene") == SCENE_DEFAULT
        } ?: return AccioWorkOnboardingConfig.EMPTY

        val components = defaultScene.getJSONArray("component")
            ?.filterIsInstance<JSONObject>()
            .orEmpty()

        // An exact component match wins over the fallback component names.
        components.firstOrNull { item ->
            item.getString("componentName") == componentName
        }?.let { component ->
            return parseComponentPlan(component)
        }

        // Fallbacks are tried in list order and the first one present wins. For V3 the chain is V2
        // then V1, and a V1 or CN match is read as a single accio agent rather than as a per-agent
        // plan.
        getFallbackComponentNames(componentName).forEach { fallbackComponentName ->
            val component = components.firstOrNull { item ->
                item.getString("componentName") == fallbackComponentName
            } ?: return@forEach
            return if (
                fallbackComponentName == WORK_ONBOARDING_V1 ||
                fallbackComponentName == WORK_ONBOARDING_CN
            ) {
                parseAccioComponent(component)
            } else {
                parseComponentPlan(component)
            }
        }

        return AccioWorkOnboardingConfig.EMPTY
    }

    private fun parseComponentPlan(component: JSONObject): AccioWorkOnboardingConfig {
        val agents = component.getJSONObject("componentData")
            ?.getJSONArray("agentData")
            ?.filterIsInstance<JSONObject>()
            .orEmpty()
        // LinkedHashMap keeps agents in array order. The first stored entry for a key wins, but a
        // key whose first config is empty is not stored, so a later entry with that key can still
        // fill it.
        val result = LinkedHashMap<String, AgentConfig>()

        agents.forEach { agent ->
            val agentKey = agent.getString("agentKey").orEmpty().trim()
            // Agents with a blank key are skipped.
            if (agentKey.isNotEmpty() && !result.containsKey(agentKey)) {
                val queries = agent.getJsonObjectList("queryData").mapNotNull(::parseQueryCategory)
                val options = agent.getJsonObjectList("options").mapNotNull(::parseQueryOption)
                val config = AgentConfig(
                    queries = queries,
                    options = options,
                    guideTitle = agent.getStringOrEmpty("guideTitle").trim(),
                    bindGuideTitle = agent.getStringOrEmpty("bindGuideTitle").trim(),
                )
                if (!config.isEmpty) result[agentKey] = config
            }
        }

        return AccioWorkOnboardingConfig(result)
    }

    /**
     * Handles the older layout, where queryData sits directly under componentData and every
     * category is filed under the single accio key; no usable categories gives EMPTY.
     */
    private fun parseAccioComponent(component: JSONObject): AccioWorkOnboardingConfig {
        val queries = component.getJSONObject("componentData")
            ?.getJsonObjectList("queryData")
            ?.mapNotNull(::parseQueryCategory)
            .orEmpty()
        if (queries.isEmpty()) return AccioWorkOnboardingConfig.EMPTY
        return AccioWorkOnboardingConfig(mapOf(ACCIO_COMPONENT to AgentConfig(queries = queries)))
    }

    /**
     * A category needs a name and at least one usable sample, and its other text fields default to
     * empty strings. showAllQueries is true only for an actual JSON boolean true, so the string
     * "true" counts as false.
     */
    private fun parseQueryCategory(json: JSONObject): OnboardingCategory? {
        val categoryName = json.getStringOrEmpty("categoryName").trim()
        if (categoryName.isEmpty()) return null
        val samples = json.getJsonObjectList("sampleList")
            .mapNotNull(::parseSampleQuery)
        if (samples.isEmpty()) return null
        return OnboardingCategory(
            categoryName = categoryName,
            category = json.getStringOrEmpty("category").trim(),
            samples = samples,
            categoryIcon = json.getStringOrEmpty("categoryIcon").trim(),
            showAllQueries = json["showAllQueries"] as? Boolean == true,
            hint = json.getStringOrEmpty("hint").trim(),
        )
    }

    /**
     * pluginCode and skillId are kept untrimmed, unlike the other text fields.
     */
    private fun parseSampleQuery(json: JSONObject): OnboardingSample? {
        val queryText = json.getStringOrEmpty("queryText").trim()
        if (queryText.isEmpty()) return null
        return OnboardingSample(
            queryText = queryText,
            pluginCode = json.getStringOrEmpty("pluginCode"),
            skillId = json.getStringOrEmpty("skillId"),
            queryDisplayText = json.getStringOrEmpty("queryDisplayText").trim(),
        )
    }

    /**
     * An option is dropped if its name, its non-blank id list or its action is missing, or if
     * isUsable rejects the action.
     */
    private fun parseQueryOption(json: JSONObject): AccioWorkOnboardingOption? {
        val displayText = json.getStringOrEmpty("optionName").trim()
        if (displayText.isEmpty()) return null
        val optionIds = json.getStringList("optionId")
        if (optionIds.isEmpty()) return null
        val action = parseActionLink(json.getJSONObject("action")) ?: return null
        if (!action.isUsable()) return null
        return AccioWorkOnboardingOption(
            optionName = displayText,
            action = action,
            optionIcon = json.getStringOrEmpty("optionIcon").trim(),
            optionIds = optionIds,
            optionNameColor = parseNameColor(json.getStringOrEmpty("optionNameColor")),
        )
    }

    private fun parseActionLink(raw: JSONObject?): ActionLink? {
        // Both the action type and the action URL are required.
        if (raw == null) return null
        val actionType = raw.getStringOrEmpty("actionType").trim()
        val actionUrl = raw.getStringOrEmpty("actionUrl").trim()
        if (actionType.isEmpty() || actionUrl.isEmpty()) return null
        return ActionLink(actionType = actionType, actionUrl = actionUrl)
    }

    private fun getFallbackComponentNames(componentName: String): List<String> {
        return when (componentName) {
            WORK_ONBOARDING_V3 -> listOf(WORK_ONBOARDING_V2, WORK_ONBOARDING_V1)
            WORK_ONBOARDING_CN_V3 -> listOf(WORK_ONBOARDING_CN_V2, WORK_ONBOARDING_CN)
            else -> emptyList()
        }
    }

    /**
     * Normalizes a hex colour to # form or returns "". For example, "#abc" becomes "#aabbcc",
     * "abcdef" becomes "#abcdef" and "11223344" becomes "#44112233". Any non-hex character or any
     * other length gives "".
     */
    private fun parseNameColor(raw: String): String {
        var value = raw.trim()
        if (value.isEmpty()) return ""
        value = value.removePrefix("#")
        if (value.any { it !in '0'..'9' && it !in 'a'..'f' && it !in 'A'..'F' }) return ""
        return when (value.length) {
            3 -> "#" + value.flatMap { listOf(it, it) }.joinToString("")
            6 -> "#$value"
            // Moves the trailing alpha pair to the front.
            8 -> "#${value.substring(6)}${value.substring(0, 6)}"
            else -> ""
        }
    }

    /**
     * A JSONObject whose data is neither an array nor an object counts as one scene itself, so
     * {"scene":"default"} yields that object. Any other value yields an empty list.
     */
    private fun Any.toJsonObjects(): List<JSONObject> {
        return when (this) {
            is JSONArray -> filterIsInstance<JSONObject>()
            is JSONObject -> {
                val data = get("data")
                when (data) {
                    is JSONArray -> data.filterIsInstance<JSONObject>()
                    is JSONObject -> listOf(data)
                    else -> listOf(this)
                }
            }
            else -> emptyList()
        }
    }

    private fun JSONObject.getJsonObjectList(key: String): List<JSONObject> {
        return (get(key) as? JSONArray)?.filterIsInstance<JSONObject>().orEmpty()
    }

    /**
     * Non-string items are skipped, each string is trimmed and blanks are removed, so [" a ", 3,
     * ""] gives ["a"].
     */
    private fun JSONObject.getStringList(key: String): List<String> {
        return (get(key) as? JSONArray)?.filterIsInstance<String>()
            ?.map { item -> item.trim() }
            ?.filter { item -> item.isNotEmpty() }
            .orEmpty()
    }

    /**
     * Only actual strings are returned; a number or any other type reads as empty and so counts as
     * missing.
     */
    private fun JSONObject.getStringOrEmpty(key: String): String = this[key] as? String ?: ""
}
