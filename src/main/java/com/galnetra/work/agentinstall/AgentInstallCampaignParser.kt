/*
 * Turns the server's active-campaign JSON into either a typed selection result or a loose
 * AgentOffer, using fastjson. parseCampaignSelection walks from shouldShow to the campaign, its
 * first content entry and the lowest-sorted primary CTA. It then turns the CTA's bizType into an
 * action through parseAgentAction or parsePluginAction, and stops with a reason code at the first
 * step that fails. parseCampaign reads the same path but fills gaps with empty strings and passes
 * the raw biz fields through. The object holds no state, and every string is trimmed to null
 * through nonBlankOrNull before use.
 */
package com.galnetra.work.agentinstall

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import unnamed.AgentInstallParams
import unnamed.AgentInstallTarget
import unnamed.AgentInstallTargetCandidate
import unnamed.AgentOffer
import unnamed.RequestContext

object AgentInstallCampaignParser {

    /**
     * Reasons are grouped by outcome. Malformed covers unparseable JSON, a missing campaign id or
     * an unresolvable action. SuppressedByServer covers a hidden or absent campaign. NotRenderable
     * covers content that cannot be shown.
     */
    fun parseCampaignSelection(activeJson: String, requestContext: RequestContext): AgentInstallCampaignSelection {
        // runCatching turns any parser exception into null, so a throw and a null result both end
        // as active_json_invalid.
        val root = runCatching {
            JSON.parseObject(activeJson, AgentInstallActiveResponse::class.java)
        }.getOrNull() ?: return AgentInstallCampaignSelection.Malformed("active_json_invalid")

        // A null shouldShow is treated the same as false.
        if (root.shouldShow != true) {
            return AgentInstallCampaignSelection.SuppressedByServer("should_show_false")
        }
        val campaign = root.campaign ?: return AgentInstallCampaignSelection.SuppressedByServer("campaign_absent")
        val campaignId = nonBlankOrNull(campaign.id) ?: return AgentInstallCampaignSelection.Malformed("campaign_id_empty")
        val content = campaign.content.orEmpty().firstOrNull()
            ?: return AgentInstallCampaignSelection.NotRenderable("content_empty")
        // A CTA with no sort value goes last. For example, [primary sort 2, primary no sort,
        // secondary sort 1] orders as sort 1, sort 2, no sort, so the sort-2 primary is picked.
        val cta = content.ctaList.orEmpty()
            .sortedWith(compareBy<AgentInstallCtaResponse>({ it.sort ?: Int.MAX_VALUE }))
            .firstOrNull { it.btnType == "primary" }
            ?: return AgentInstallCampaignSelection.NotRenderable("primary_cta_absent")
        // A null or unknown bizType falls to the else branch as NotRenderable. A known type whose
        // value fails to parse is Malformed instead.
        val action = when (cta.bizType) {
            "agent" -> parseAgentAction(cta.bizValue, cta.bizParams)
                ?: return AgentInstallCampaignSelection.Malformed("agent_action_unresolvable")
            "plugin" -> parsePluginAction(cta.bizValue)
                ?: return AgentInstallCampaignSelection.Malformed("plugin_code_unresolvable")
            else -> return AgentInstallCampaignSelection.NotRenderable("biz_type_unsupported")
        }
        // An empty or whitespace-only content title falls back to the campaign name. Image,
        // message and button text default to "".
        val campaignModel = AgentInstallCampaign(
            campaignId = campaignId,
            imageUrl = nonBlankOrNull(content.image).orEmpty(),
            title = nonBlankOrNull(content.title).orEmpty().ifBlank { nonBlankOrNull(campaign.name).orEmpty() },
            message = nonBlankOrNull(content.content).orEmpty(),
            actionText = nonBlankOrNull(cta.btnText).orEmpty(),
            action = action,
            requestContext = requestContext,
        )
        return AgentInstallCampaignSelection.Campaign(campaignModel)
    }

    /**
     * Returns null only for invalid JSON or when shouldShow is not true. A missing campaign,
     * content or CTA still yields an offer with empty strings and null biz fields, which are left
     * unresolved.
     */
    fun parseCampaign(activeJson: String, requestContext: RequestContext): AgentOffer? {
        val root = runCatching {
            JSON.parseObject(activeJson, AgentInstallActiveResponse::class.java)
        }.getOrNull() ?: return null

        if (root.shouldShow != true) {
            return null
        }

        val campaign = root.campaign
        val content = campaign?.content.orEmpty().firstOrNull()
        val cta = content?.ctaList.orEmpty()
            .sortedWith(compareBy<AgentInstallCtaResponse>({ it.sort ?: Int.MAX_VALUE }))
            .firstOrNull { it.btnType == "primary" }

        return AgentOffer(
            agentId = nonBlankOrNull(campaign?.id).orEmpty(),
            image = nonBlankOrNull(content?.image).orEmpty(),
            eventTitle = nonBlankOrNull(content?.title).orEmpty().ifBlank { nonBlankOrNull(campaign?.name).orEmpty() },
            eventMessage = nonBlankOrNull(content?.content).orEmpty(),
            actionText = nonBlankOrNull(cta?.btnText).orEmpty(),
            bizType = cta?.bizType,
            bizValue = cta?.bizValue,
            bizParams = cta?.bizParams,
            requestContext = requestContext,
        )
    }

    /**
     * bizValue is either a bare id or a JSON object. Non-blank params that fail parseActionParams,
     * for example with no packageCode, reject the whole action. Blank params just leave the
     * package fields null.
     */
    fun parseAgentAction(rawValue: String?, rawParams: String?): AgentInstallAction.Agent? {
        val value = nonBlankOrNull(rawValue) ?: return null
        val params = if (nonBlankOrNull(rawParams) != null) parseActionParams(rawParams) ?: return null else null
        // The value is already trimmed, so leading spaces before '{' still route it to the JSON
        // branch.
        if (!value.startsWith('{')) {
            // A bare id becomes a single candidate with no target.
            return AgentInstallAction.Agent(
                targetCandidates = listOf(
                    AgentInstallTargetCandidate(id = value),
                ),
                target = null,
                packageCode = params?.packageCode,
                versionNo = params?.versionNo,
                afterInstall = params?.afterInstall.orEmpty(),
            )
        }

        // Candidates are gathered in a fixed order: first the root object, then agentTemplates,
        // then agents.
        val root = runCatching { JSON.parseObject(value) }.getOrNull() ?: return null
        val units = mutableListOf<AgentInstallTargetCandidate>()

        createAgentUnit(
            id = root.getString("id"),
            agentId = root.getString("agentId"),
            agentType = root.getString("agentType"),
            name = root.getString("name"),
            originName = root.getString("originName"),
            dirName = root.getString("dirName"),
            templateId = root.getString("templateId"),
            sourcePluginId = root.getString("sourcePluginId"),
        )?.let(units::add)

        // Template entries pass no agentId, so they need a non-blank "id". Items that are not
        // objects are skipped.
        root.getJSONArray("agentTemplates").toObjectList().forEach { item ->
            val obj = item as? JSONObject ?: return@forEach
            createAgentUnit(
                id = obj.getString("id"),
                agentType = obj.getString("agentType"),
                name = obj.getString("name"),
                templateId = obj.getString("templateId"),
            )?.let(units::add)
        }

        // Agent entries may fall back to "agentId" when "id" is blank.
        root.getJSONArray("agents").toObjectList().forEach { item ->
            val obj = item as? JSONObject ?: return@forEach
            createAgentUnit(
                id = obj.getString("id"),
                agentId = obj.getString("agentId"),
                agentType = obj.getString("agentType"),
                name = obj.getString("name"),
                originName = obj.getString("originName"),
                dirName = obj.getString("dirName"),
                sourcePluginId = obj.getString("sourcePluginId"),
            )?.let(units::add)
        }

        // distinctBy keeps the first occurrence of each id. A root candidate therefore wins over a
        // template or agent with the same id, and a template wins over an agent.
        val dedupUnits = units.distinctBy { it.id }
        if (dedupUnits.isEmpty()) return null

        return AgentInstallAction.Agent(
            targetCandidates = dedupUnits,
            target = nonBlankOrNull(root.getString("id"))?.let {
                AgentInstallTarget(
                    id = it,
                    name = nonBlankOrNull(root.getString("name")),
                    agentType = nonBlankOrNull(root.getString("agentType")) ?: nonBlankOrNull(root.getString("class")),
                    version = nonBlankOrNull(root.getString("version")),
                )
            },
            packageCode = params?.packageCode,
            versionNo = params?.versionNo,
            afterInstall = params?.afterInstall.orEmpty(),
        )
    }

    fun parsePluginAction(rawValue: String?): AgentInstallAction.Plugin? {
        val pluginCode = resolvePluginCode(rawValue) ?: return null
        return AgentInstallAction.Plugin(pluginCode)
    }

    /**
     * A bare string is the code itself. In a JSON object, "id" is tried before "pluginCode":
     * {"id":" ","pluginCode":"p1"} gives "p1".
     */
    fun resolvePluginCode(rawValue: String?): String? {
        val value = nonBlankOrNull(rawValue) ?: return null
        if (!value.startsWith('{')) {
            return value
        }
        val root = runCatching { JSON.parseObject(value) }.getOrNull() ?: return null
        return nonBlankOrNull(root.getString("id")) ?: nonBlankOrNull(root.getString("pluginCode"))
    }

    /**
     * Same dispatch as parseCampaignSelection, but any failure is a plain null with no reason.
     */
    fun resolveAction(
        bizType: String?,
        bizValue: String?,
        bizParams: String?,
    ): AgentInstallAction? {
        return when (bizType) {
            "agent" -> parseAgentAction(bizValue, bizParams)
            "plugin" -> parsePluginAction(bizValue)
            else -> null
        }
    }

    /**
     * Needs a JSON object with a non-blank packageCode, otherwise null. A missing afterInstall
     * array gives an empty list.
     */
    fun parseActionParams(rawParams: String?): AgentInstallParams? {
        val trimmed = nonBlankOrNull(rawParams) ?: return null
        if (!trimmed.startsWith('{')) return null
        val root = runCatching { JSON.parseObject(trimmed) }.getOrNull() ?: return null
        val packageCode = nonBlankOrNull(root.getString("packageCode")) ?: return null
        val versionNo = nonBlankOrNull(root.getString("versionNo"))
        val afterInstall = root.getJSONArray("afterInstall").toObjectList().mapNotNull { item ->
            val obj = item as? JSONObject ?: return@mapNotNull null
            val type = nonBlankOrNull(obj.getString("type"))
            // Entries whose type is missing or not in validTypes are dropped quietly rather than
            // failing the params. query and skillCode stay optional.
            if (type == null || type !in AgentInstallAfterInstallAction.validTypes) {
                return@mapNotNull null
            }
            AgentInstallAfterInstallAction(
                type = type,
                query = nonBlankOrNull(obj.getString("query")),
                skillCode = nonBlankOrNull(obj.getString("skillCode")),
            )
        }
        return AgentInstallParams(
            packageCode = packageCode,
            versionNo = versionNo,
            afterInstall = afterInstall,
        )
    }

    fun createAgentUnit(
        id: String?,
        agentId: String? = null,
        agentType: String? = null,
        name: String? = null,
        originName: String? = null,
        dirName: String? = null,
        templateId: String? = null,
        sourcePluginId: String? = null,
    ): AgentInstallTargetCandidate? {
        // "id" is preferred over "agentId". If both are blank, the result is null, and callers
        // skip it through ?.let.
        val resolvedId = nonBlankOrNull(id) ?: nonBlankOrNull(agentId) ?: return null
        return AgentInstallTargetCandidate(
            id = resolvedId,
            agentType = nonBlankOrNull(agentType),
            name = nonBlankOrNull(name),
            originName = nonBlankOrNull(originName),
            dirName = nonBlankOrNull(dirName),
            templateId = nonBlankOrNull(templateId),
            sourcePluginId = nonBlankOrNull(sourcePluginId),
        )
    }

    /**
     * Trims first, so "  a " gives "a" and a whitespace-only value gives null.
     */
    fun nonBlankOrNull(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * A missing array reads as an empty list, so the loops above need no null check.
     */
    fun JSONArray?.toObjectList(): List<Any?> = this?.toList() ?: emptyList()
}
