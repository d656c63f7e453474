/*
 * Turns the query parameters of an AIChat page URI into one immutable route object, and supplies
 * the key names and helpers used on both sides of that URI. fromIntent reads each key and
 * normalises it: blank values become null, numbers are range-checked and the link type is folded
 * to PC or VPS. It also resolves attachments and the conversation option ID through
 * AttachmentStash and LinkTokenRegistry before building the route. The page then asks resolveMode
 * which flow to run and toAgentVO for the agent to show, while appendAgentSnapshot writes the
 * plugin-list snapshot that toAgentVO later reads back from connectorAgentSnapshot.
 */
package com.galnetra.work.aichat.route

import android.content.Intent
import android.net.Uri
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.model.Attachment
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.auth.ConnectorSelection
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import java.util.Locale
import unnamed.AttachmentStash
import unnamed.LinkTokenRegistry

/**
 * AIChat 页面的路由参数模型，封装所有 URI 查询参数 key 与解析逻辑。
 *
 * 所有字段均 `immutable`。
 */
class AIChatRoute(
    val conversationId: String?,
    val question: String?,
    val agentId: String?,
    val title: String?,
    val deviceName: String?,
    val workspacePath: String?,
    val showAgentSwitcher: Boolean,
    val agentName: String?,
    val agentAvatar: String?,
    val agentAvatarUrl: String?,
    val agentType: String?,
    val linkType: RcLinkType,
    val sessionModel: String?,
    val sessionModelDisplayName: String?,
    val initialAttachments: List<Attachment>,
    val referencedPluginIds: List<String>,
    val conversationOptionId: String?,
    val deviceId: Long? = null,
    val onboardingReferenceId: String? = null,
    val connectorSelection: ConnectorSelection? = null,
    val connectorDraftHandoff: String? = null,
    val connectorAgentSnapshot: String? = null,
    val attributedAgentType: String? = null,
    val attributedAccountId: String? = null,
    val attributedSpaceKey: String? = null,
    val attributedInstallId: String? = null,
    val attributedSpaceEpoch: Long? = null,
    val explicitPluginBindingId: String? = null,
    val resumeStreamId: String? = null,
    val entrySource: String? = null,
    val entryScene: String? = null,
    val presetKey: String? = null,
    val instanceId: String? = null,
    val connectionVersion: Long? = null,
    val endpointKey: String? = null,
) {
    /**
     * 页面消费模式，由 [resolveMode] 计算。
     *
     * - HISTORY：仅携带 conversationId；
     * - NEW_CHAT：携带了会话内容；
     * - EMPTY：两者皆无。
     */
    enum class Mode {
        HISTORY,
        NEW_CHAT,
        EMPTY,
    }

    /** 拼装 agentVO。`agentId` 为空白，或名称、头像与类型均为空白时返回 null。 */
    fun toAgentVO(): AgentVO? {
        // A blank agentId means no agent at all, whatever display fields were passed.
        val id = agentId?.takeIf { !it.isBlank() } ?: return null
        val hasDisplay = !agentName.isNullOrBlank()
            || !agentAvatar.isNullOrBlank()
            || !agentAvatarUrl.isNullOrBlank()
        // With a valid id, at least one of name, avatar, avatar URL or type must be non-blank;
        // e.g. agentId "a1" with only agentType "x" still yields an AgentVO.
        if (!hasDisplay && agentType.isNullOrBlank()) return null
        return AgentVO().apply {
            this.id = id
            // A blank name falls back to the id, so agentName " " with agentId "a1" shows "a1".
            this.name = agentName?.takeIf { it.isNotBlank() } ?: id
            this.avatar = agentAvatar
            this.avatarUrl = agentAvatarUrl
            this.agentType = this@AIChatRoute.agentType
            // Only the two plugin lists are copied from the snapshot, and the other fields keep
            // the route values. Malformed JSON is swallowed by runCatching, leaving the lists as a
            // fresh AgentVO holds them.
            connectorAgentSnapshot?.let { snapshot ->
                runCatching { JSON.parseObject(snapshot, AgentVO::class.java) }
                    .getOrNull()
                    ?.let { complete ->
                        requiredPluginIds = complete.requiredPluginIds
                        pluginIds = complete.pluginIds
                    }
            }
        }
    }

    /** 是否携带了可消费的会话内容（question 或非空附件）。 */
    val hasContent: Boolean
        get() = !question.isNullOrEmpty() || initialAttachments.isNotEmpty()

    /** 按 conversationId / hasContent 规则决策消费模式。 */
    fun resolveMode(): Mode = when {
        // Content wins over history: conversationId "c1" plus question "hi" gives NEW_CHAT, and
        // only "c1" alone gives HISTORY. Because isNullOrEmpty is used, a whitespace-only
        // conversationId still counts as present here, and hasContent likewise treats a
        // whitespace-only question as content.
        !conversationId.isNullOrEmpty() && hasContent -> Mode.NEW_CHAT
        !conversationId.isNullOrEmpty() -> Mode.HISTORY
        // No conversation but some content, e.g. only attachments, also starts a new chat.
        hasContent -> Mode.NEW_CHAT
        else -> Mode.EMPTY
    }

    /**
     * These key names are shared by fromIntent and appendAgentSnapshot, so renaming one changes
     * what the URI must contain on both the writing and the reading side.
     */
    companion object {
        const val KEY_EXPLICIT_PLUGIN_BINDING_ID = "explicitPluginBindingId"
        const val KEY_CONVERSATION_ID = "conversationId"
        const val KEY_QUESTION = "question"
        const val KEY_AGENT_ID = "agentId"
        const val KEY_TITLE = "title"
        const val KEY_DEVICE_NAME = "deviceName"
        const val KEY_DEVICE_ID = "deviceId"
        const val KEY_PATH = "path"
        const val KEY_SHOW_AGENT_SWITCHER = "showAgentSwitcher"
        const val KEY_AGENT_NAME = "agentName"
        const val KEY_AGENT_AVATAR = "agentAvatar"
        const val KEY_AGENT_AVATAR_URL = "agentAvatarUrl"
        const val KEY_AGENT_TYPE = "agentType"
        const val KEY_LINK_TYPE = "linkType"
        const val KEY_SESSION_MODEL = "sessionModel"
        const val KEY_SESSION_MODEL_DISPLAY_NAME = "sessionModelDisplayName"
        const val KEY_CONNECTOR_SELECTION = "connectorSelection"
        const val KEY_CONNECTOR_DRAFT_HANDOFF = "connectorDraftHandoff"
        const val KEY_CONNECTOR_AGENT_SNAPSHOT = "connectorAgentSnapshot"
        const val KEY_ONBOARDING_REFERENCE_ID = "onboardingReferenceId"
        const val KEY_ATTRIBUTED_AGENT_TYPE = "attributedAgentType"
        const val KEY_ATTRIBUTED_ACCOUNT_ID = "attributedAccountId"
        const val KEY_ATTRIBUTED_SPACE_KEY = "attributedSpaceKey"
        const val KEY_ATTRIBUTED_INSTALL_ID = "attributedInstallId"
        const val KEY_ATTRIBUTED_SPACE_EPOCH = "attributedSpaceEpoch"
        const val KEY_RESUME_STREAM_ID = "resumeStreamId"
        const val KEY_ENTRY_SOURCE = "entrySource"
        const val KEY_ENTRY_SCENE = "entryScene"
        /**
         * The value is read under "preset" but stored in the presetKey field.
         */
        const val KEY_PRESET = "preset"
        const val KEY_INSTANCE_ID = "instanceId"
        const val KEY_CONNECTION_VERSION = "connectionVersion"
        const val KEY_ENDPOINT_KEY = "endpointKey"

        /**
         * These keys carry handles or lists rather than plain values: the attachment and
         * history-option tokens are resolved in fromIntent, and referencedPluginIds is a
         * comma-separated list.
         */
        const val KEY_ATTACHMENT_TOKEN = "attachmentToken"
        const val KEY_REFERENCED_PLUGIN_IDS = "referencedPluginIds"
        const val KEY_CONVERSATION_OPTION_ID = "conversationOptionId"
        const val KEY_HISTORY_OPTION_TOKEN = "historyOptionToken"

        /** 解析 linkType；忽略大小写，仅 "vps"/"cloud" 视为 VPS，其他（含空）一律视为 PC。 */
        fun parseLinkType(value: String?): RcLinkType = when (value?.lowercase(Locale.ROOT)) {
            "vps", "cloud" -> RcLinkType.VPS
            else -> RcLinkType.PC
        }

        /**
         * Trims before the emptiness check, so "  x " becomes "x" and "   " becomes null.
         */
        private fun trimToNull(value: String?): String? =
            value?.trim()?.takeIf { it.isNotEmpty() }?.toString()

        /**
         * @param routeType 路由携带的运行类型；仅在 agentId 为空白时采用。
         * @param snapshotType 会话快照声明的运行类型。
         * @param currentType 当前的运行类型，前两者都为空时使用。
         */
        fun resolveAgentType(
            agentId: String,
            routeType: String?,
            snapshotType: String?,
            currentType: String?,
        ): String? {
            // The route value wins only when agentId is blank; e.g. agentId "" with routeType " x
            // " returns "x" without looking at the other two.
            trimToNull(routeType)
                ?.takeIf { agentId.isBlank() }
                ?.let { return it }
            // Otherwise the snapshot type is used, then the current type, each trimmed; agentId
            // "a1", snapshotType null and currentType "y" return "y", and all-blank input returns
            // null.
            return trimToNull(snapshotType) ?: trimToNull(currentType)
        }

        /**
         * 将已选 Agent 的 requiredPluginIds/pluginIds 编码进页面路由。
         */
        fun appendAgentSnapshot(builder: Uri.Builder, agent: AgentVO?) {
            // A null agent appends nothing, so toAgentVO later keeps the lists of a fresh AgentVO.
            if (agent == null) return
            // toAgentVO decodes this object as an AgentVO with fastjson, so these keys must match
            // that class's property names.
            val snapshot = JSONObject().apply {
                put("requiredPluginIds", agent.requiredPluginIds)
                put("pluginIds", agent.pluginIds)
            }
            builder.appendQueryParameter(KEY_CONNECTOR_AGENT_SNAPSHOT, snapshot.toJSONString())
        }

        /**
         * 从 Intent 的 data URI 解析出 Route。没有 data 时基础字段为空字符串，
         * 其余缺失字段为 null / 空。
         */
        fun fromIntent(intent: Intent): AIChatRoute {
            // Without data every base string is "", but with data a missing key yields null from
            // getQueryParameter, so consumers of the route must handle both.
            val uri = intent.data
            var conversationId: String? = ""
            var question: String? = ""
            var agentId: String? = ""
            var title: String? = ""
            var deviceName: String? = ""
            var workspacePath: String? = ""
            var showAgentSwitcher = false
            var agentName: String? = ""
            var agentAvatar: String? = ""
            var agentAvatarUrl: String? = ""
            var agentType: String? = ""
            var linkType = RcLinkType.PC
            var sessionModel: String? = ""
            var sessionModelDisplayName: String? = ""
            var attachmentToken: String? = ""
            if (uri != null) {
                conversationId = uri.getQueryParameter(KEY_CONVERSATION_ID)
                question = uri.getQueryParameter(KEY_QUESTION)
                agentId = uri.getQueryParameter(KEY_AGENT_ID)
                title = uri.getQueryParameter(KEY_TITLE)
                deviceName = uri.getQueryParameter(KEY_DEVICE_NAME)
                workspacePath = uri.getQueryParameter(KEY_PATH)
                // Only the exact lowercase "true" enables the switcher; "TRUE" or "1" do not.
                showAgentSwitcher = uri.getQueryParameter(KEY_SHOW_AGENT_SWITCHER) == "true"
                agentName = uri.getQueryParameter(KEY_AGENT_NAME)
                agentAvatar = uri.getQueryParameter(KEY_AGENT_AVATAR)
                agentAvatarUrl = uri.getQueryParameter(KEY_AGENT_AVATAR_URL)
                agentType = uri.getQueryParameter(KEY_AGENT_TYPE)
                // Parsed inside this block so the deviceId filter and the token redemption below
                // see the final link type, e.g. "Cloud" becomes VPS.
                linkType = parseLinkType(uri.getQueryParameter(KEY_LINK_TYPE))
                sessionModel = uri.getQueryParameter(KEY_SESSION_MODEL)
                sessionModelDisplayName = uri.getQueryParameter(KEY_SESSION_MODEL_DISPLAY_NAME)
                attachmentToken = uri.getQueryParameter(KEY_ATTACHMENT_TOKEN)
            }

            // Blank entries are dropped but kept entries are not trimmed: "a,,b" gives [a, b],
            // while "a, b" gives [a, " b"].
            val referencedPluginIds = uri
                ?.getQueryParameter(KEY_REFERENCED_PLUGIN_IDS)
                ?.split(',')
                ?.filter { it.isNotBlank() }
                ?: emptyList()

            // 有会话 ID 时由历史 token 兑换选项 ID，否则直接读取 conversationOptionId。
            val resolvedConversationOptionId = if (!conversationId.isNullOrBlank()) {
                // The token, the conversation ID and the link type parsed above all go to redeem,
                // so the same token may resolve differently for a PC and a VPS link.
                LinkTokenRegistry.redeem(
                    uri?.getQueryParameter(KEY_HISTORY_OPTION_TOKEN),
                    conversationId,
                    linkType,
                )
            } else {
                // A blank option ID becomes null.
                uri?.getQueryParameter(KEY_CONVERSATION_OPTION_ID)?.takeIf { it.isNotBlank() }
            }

            // attachmentToken is "" without data and null when the key is missing; the returned
            // list becomes initialAttachments and so feeds hasContent and resolveMode.
            val drafts = AttachmentStash.take(attachmentToken)

            // Non-numeric, zero or negative values become null; e.g. deviceId "42" survives on a
            // PC link but is dropped when linkType is "vps".
            val deviceId = uri?.getQueryParameter(KEY_DEVICE_ID)
                ?.toLongOrNull()
                ?.takeIf { it > 0L }
                // 只有 PC 连接保留设备 ID。
                ?.takeIf { linkType == RcLinkType.PC }
            // This value and the connector and attributed strings below are kept as sent, so an
            // empty value stays "" rather than null.
            val onboardingReferenceId = uri?.getQueryParameter(KEY_ONBOARDING_REFERENCE_ID)
            // A value that fails to parse as JSON or to convert becomes null instead of failing
            // the whole route.
            val connectorSelection = uri?.getQueryParameter(KEY_CONNECTOR_SELECTION)?.let { encoded ->
                runCatching { ConnectorSelection.fromJson(JSON.parseObject(encoded)) }.getOrNull()
            }
            val connectorDraftHandoff = uri?.getQueryParameter(KEY_CONNECTOR_DRAFT_HANDOFF)
            val connectorAgentSnapshot = uri?.getQueryParameter(KEY_CONNECTOR_AGENT_SNAPSHOT)
            val attributedAgentType = uri?.getQueryParameter(KEY_ATTRIBUTED_AGENT_TYPE)
            val attributedAccountId = uri?.getQueryParameter(KEY_ATTRIBUTED_ACCOUNT_ID)
            val attributedSpaceKey = uri?.getQueryParameter(KEY_ATTRIBUTED_SPACE_KEY)
            val attributedInstallId = uri?.getQueryParameter(KEY_ATTRIBUTED_INSTALL_ID)
            // Zero is kept, while negative or non-numeric values become null.
            val attributedSpaceEpoch = uri?.getQueryParameter(KEY_ATTRIBUTED_SPACE_EPOCH)
                ?.toLongOrNull()
                ?.takeIf { it >= 0L }
            val explicitPluginBindingId = uri?.getQueryParameter(KEY_EXPLICIT_PLUGIN_BINDING_ID)
                ?.takeIf { it.isNotBlank() }
            // The entry and VPS-session keys are read like the other optional keys: blank counts
            // as absent, and the connection version must be a non-negative number.
            val resumeStreamId = uri?.getQueryParameter(KEY_RESUME_STREAM_ID)?.takeIf { it.isNotBlank() }
            val entrySource = uri?.getQueryParameter(KEY_ENTRY_SOURCE)?.takeIf { it.isNotBlank() }
            val entryScene = uri?.getQueryParameter(KEY_ENTRY_SCENE)?.takeIf { it.isNotBlank() }
            val presetKey = uri?.getQueryParameter(KEY_PRESET)?.takeIf { it.isNotBlank() }
            val instanceId = uri?.getQueryParameter(KEY_INSTANCE_ID)?.takeIf { it.isNotBlank() }
            val connectionVersion = uri?.getQueryParameter(KEY_CONNECTION_VERSION)
                ?.toLongOrNull()
                ?.takeIf { it >= 0L }
            val endpointKey = uri?.getQueryParameter(KEY_ENDPOINT_KEY)?.takeIf { it.isNotBlank() }

            // conversationOptionId and initialAttachments take the resolved values from above, not
            // the raw query strings.
            return AIChatRoute(
                conversationId = conversationId,
                question = question,
                agentId = agentId,
                title = title,
                deviceName = deviceName,
                workspacePath = workspacePath,
                showAgentSwitcher = showAgentSwitcher,
                agentName = agentName,
                agentAvatar = agentAvatar,
                agentAvatarUrl = agentAvatarUrl,
                agentType = agentType,
                linkType = linkType,
                sessionModel = sessionModel,
                sessionModelDisplayName = sessionModelDisplayName,
                initialAttachments = drafts,
                referencedPluginIds = referencedPluginIds,
                conversationOptionId = resolvedConversationOptionId,
                deviceId = deviceId,
                onboardingReferenceId = onboardingReferenceId,
                connectorSelection = connectorSelection,
                connectorDraftHandoff = connectorDraftHandoff,
                connectorAgentSnapshot = connectorAgentSnapshot,
                attributedAgentType = attributedAgentType,
                attributedAccountId = attributedAccountId,
                attributedSpaceKey = attributedSpaceKey,
                attributedInstallId = attributedInstallId,
                attributedSpaceEpoch = attributedSpaceEpoch,
                explicitPluginBindingId = explicitPluginBindingId,
                resumeStreamId = resumeStreamId,
                entrySource = entrySource,
                entryScene = entryScene,
                presetKey = presetKey,
                instanceId = instanceId,
                connectionVersion = connectionVersion,
                endpointKey = endpointKey,
            )
        }
    }
}
