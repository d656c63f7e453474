/*
 * Builds the JSON text frames the client sends over the WebSocket, and turns received text frames
 * into typed WsMessage values. The sealed interface lists every message kind the client handles,
 * and the companion object holds the builder functions and the parser. Each builder makes a fresh
 * fastjson JSONObject, puts the protocol type under "type", usually adds a routing
 * "targetDeviceId" at the top level, and nests the content under "payload" (events) or "params"
 * (chat). Each builder returns a string and keeps no state between calls. parse reads "type", maps
 * it through WsMessageType, then either maps the whole object onto a payload class or copies
 * selected fields by hand. Text that is not JSON, or whose type is not recognised, becomes Unknown
 * instead of raising an error.
 */
package com.galnetra.work.sdk.aichat.remote.websocket

import com.galnetra.work.sdk.aichat.model.Attachment
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.auth.ConnectorSelection
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import unnamed.AgentCatalogChangedPayload
import unnamed.SdkConstants
import unnamed.SeqRange

// ── WebSocket 消息：入站解析结果与出站消息构造 ──
sealed interface WsMessage {
    /**
     * Stateless singleton, so parse returns the same instance for every heartbeat frame and
     * callers can compare it by identity.
     */
    data object Heartbeat : WsMessage
    data class Chat(val payload: ChatPayload) : WsMessage
    data class Event(val payload: EventPayload) : WsMessage
    data class RemoteCmd(val payload: RemoteCmdPayload) : WsMessage
    data class RemoteCmdResponse(val payload: RemoteCmdResPayload) : WsMessage
    /** 通用响应消息，原始 JSON 透传 */
    data class Response(val method: String, val raw: JSONObject) : WsMessage
    /** ack 响应 */
    data class Ack(val raw: JSONObject) : WsMessage
    /** 审批请求，原始 JSON 透传 */
    data class ApprovalRequest(val raw: JSONObject) : WsMessage
    /** 沙箱实例状态变更推送 */
    data class SandboxStatusChanged(val payload: SandboxStatusPayload) : WsMessage
    /** agent 目录变更推送 */
    data class AgentCatalogChanged(val payload: AgentCatalogChangedPayload) : WsMessage
    /** 设备离线通知 */
    data class DeviceOfflineNotify(val payload: DeviceOfflineNotifyPayload) : WsMessage
    /**
     * Its payload's targetDeviceId is filled in by parse from the top-level field, not taken from
     * the mapped payload, and is set to an empty string when the field is absent.
     */
    data class DeviceUnpaired(val payload: DeviceUnpairedPayload) : WsMessage
    /**
     * Like DeviceUnpaired, parse copies the top-level targetDeviceId into the payload's
     * targetDeviceIdText after mapping, using an empty string when it is missing.
     */
    data class SessionKicked(val payload: SessionKickedPayload) : WsMessage
    /**
     * Keeps the original frame text unchanged. parse returns it for non-JSON text, an unrecognised
     * type, a sandbox type with no matching status, an agent-catalog push without usable data, and
     * any inbound ACTIVE frame.
     */
    data class Unknown(val raw: String) : WsMessage
    /** The device answers go to from now on. */
    data class SetTarget(val targetDeviceId: String?) : WsMessage
    /** Answers to an agent question given on another device. */
    data class Answers(
        val requestId: String,
        val answers: JSONObject?,
        val cancelled: Boolean,
        val targetDeviceId: String?,
        val submitMode: String?,
        val questionAnnotations: JSONObject?,
    ) : WsMessage
    /** A question an agent asks the user. */
    data class Question(
        val requestId: String,
        val question: String,
        val context: com.galnetra.work.sdk.aichat.remote.AgentQuestion.Context?,
        val options: List<String>,
        val questionId: String?,
        val shouldCreateFvcRequest: Boolean,
        val questions: JSONArray?,
    ) : WsMessage

    /**
     * Every function here is pure apart from reading SdkConstants.regionName, so builders can be
     * called from any thread and in any order.
     */
    companion object {
        // ── 共享协议字段常量 ──────────────
        const val METHOD_MESSAGE_PULL_PENDING: String = "message.pullPending"
        const val METHOD_MESSAGE_PULL_PENDING_RESULT: String = "message.pullPending.result"
        const val METHOD_MESSAGE_PULL_RANGE: String = "message.pullRange"
        const val METHOD_MESSAGE_SEQ_HINT: String = "message.seqHint"
        const val METHOD_MESSAGE_SEQ_HINT_RESULT: String = "message.seqHint.result"

        /**
         * Shared field names. KEY_TYPE and KEY_TARGET_DEVICE_ID sit at the top level of a frame,
         * while the others go inside "params" or "payload" depending on the builder.
         */
        const val KEY_TYPE: String = "type"
        const val KEY_MESSAGE: String = "message"
        const val KEY_CONVERSATION_ID: String = "conversationId"
        const val KEY_DEVICE_ID: String = "deviceId"
        const val KEY_TARGET_DEVICE_ID: String = "targetDeviceId"
        const val KEY_AGENT_ID: String = "agentId"
        const val KEY_AGENT_TYPE: String = "agentType"
        const val KEY_PARAMS: String = "params"
        const val KEY_QUESTION: String = "question"
        const val KEY_QUERY: String = "query"
        const val KEY_SOURCE: String = "source"

        // ── 构造消息 ─────────────────────────────────────────────────────

        fun createEvent(
            method: String,
            conversationId: String,
            targetDeviceId: String?,
        ): String {
            // Produces {type, method, targetDeviceId?, payload:{conversationId}}. A null, empty or
            // whitespace-only targetDeviceId is left out entirely, so "  " never reaches the wire
            // as a target.
            val obj = JSONObject()
            obj.put(KEY_TYPE, WsMessageType.EVENT.value)
            obj.put("method", method)
            targetDeviceId
                ?.takeIf { it.isNotBlank() }
                ?.let { obj.put(KEY_TARGET_DEVICE_ID, it) }
            val payload = JSONObject()
            payload.put(KEY_CONVERSATION_ID, conversationId)
            obj.put("payload", payload)
            return obj.toJSONString()
        }

        /**
         * Thin wrappers that fix the method name; the default null target sends the event without
         * a routing field.
         */
        fun createObserveConversation(conversationId: String, targetDeviceId: String? = null): String =
            createEvent(method = "observeConversation", conversationId = conversationId, targetDeviceId = targetDeviceId)

        fun createUnobserveConversation(conversationId: String, targetDeviceId: String? = null): String =
            createEvent(method = "unobserveConversation", conversationId = conversationId, targetDeviceId = targetDeviceId)

        /** 聊天消息（source = ACCIO_MOBILE） */
        fun createChatMessage(
            message: String,
            conversationId: String? = null,
            targetDeviceId: String? = null,
            agentId: String? = null,
            attachments: List<Attachment> = emptyList(),
            skills: List<String> = emptyList(),
            model: String? = null,
            referencedPluginIds: List<String> = emptyList(),
            requestId: String? = null,
            messageId: String? = null,
            clientId: String? = null,
            path: String? = null,
            refCards: List<Map<String, Any?>>? = null,
            // 显式指定 agent type，非空时写入 params
            agentType: String? = null,
            // Selectable agent/conversation option. It is sent only when creating a
            // new conversation (no conversationId).
            conversationOptionId: String? = null,
            // 用户在模型选择器选定的模型名
            selectModelName: String? = null,
            // Model key; sent only together with selectModelName.
            selectModelNameKey: String? = null,
            connectorSelection: ConnectorSelection? = null,
            pluginBindingVersion: Int? = null
        ): String {
            // Unlike the event builders, a chat frame puts everything except type and target
            // inside "params", and the user's text goes under params.question.query.
            val obj = JSONObject()
            obj.put(KEY_TYPE, WsMessageType.CHAT.value)
            // Only null is filtered here, so an empty targetDeviceId is still written, unlike
            // createEvent and the pull builders, which also drop blank values.
            if (targetDeviceId != null) {
                obj.put(KEY_TARGET_DEVICE_ID, targetDeviceId)
            }
            // params 对象
            val params = JSONObject()
            // Blank identifiers count as absent: conversationId "" or " " adds no key, so the
            // server sees the same thing as when null is passed.
            conversationId?.takeIf { it.isNotBlank() }?.let { params.put(KEY_CONVERSATION_ID, it) }
            agentId?.takeIf { it.isNotBlank() }?.let { params.put(KEY_AGENT_ID, it) }
            agentType?.takeIf { it.isNotBlank() }?.let { params.put(KEY_AGENT_TYPE, it) }
            // The option is sent only for a new conversation. For example, conversationId "c1"
            // with option "o" sends nothing, while conversationId "" or null with option "o" sends
            // conversationOption {optionId:"o"}.
            conversationOptionId
                ?.takeIf { it.isNotBlank() }
                ?.takeIf { conversationId.isNullOrBlank() }
                ?.let { optionId ->
                    val option = JSONObject()
                    option.put("optionId", optionId)
                    params.put("conversationOption", option)
                }
            requestId?.takeIf { it.isNotBlank() }?.let { params.put("requestId", it) }
            messageId?.takeIf { it.isNotBlank() }?.let { params.put("messageId", it) }
            clientId?.takeIf { it.isNotBlank() }?.let { params.put("clientId", it) }
            model?.takeIf { it.isNotBlank() }?.let { params.put("model", it) }
            // selectModelNameKey is nested inside this block, so a key given without a non-blank
            // selectModelName is silently dropped.
            selectModelName?.takeIf { it.isNotBlank() }?.let { name ->
                params.put("selectModelName", name)
                selectModelNameKey?.takeIf { it.isNotBlank() }?.let { params.put("selectModelNameKey", it) }
            }
            path?.takeIf { it.isNotBlank() }?.let { params.put("path", it) }
            // Connector fields are copied only when the selection and the field are both non-null;
            // they go in as given, without a blank check.
            connectorSelection?.connectId?.let { params.put("connectId", it) }
            connectorSelection?.ali1688ConnectIds?.let { params.put("ali1688ConnectIds", it) }
            // Always written, so every chat frame carries the SDK's region regardless of the other
            // arguments.
            params.put("packageRegion", SdkConstants.regionName)
            // skills 仅当非空时发送
            if (skills.isNotEmpty()) {
                params.put("skills", skills)
            }
            // Plugin ids are sent only when the binding version is not 2. With null or 1 and ids
            // ["p"] they are sent; with version 2 they are left out, although the version itself
            // is still written below.
            if (
                pluginBindingVersion != 2 &&
                referencedPluginIds.isNotEmpty()
            ) {
                params.put("referencedPluginIds", referencedPluginIds)
            }
            if (pluginBindingVersion != null) {
                params.put("pluginBindingVersion", pluginBindingVersion)
            }
            // question 对象
            val question = JSONObject()
            question.put(KEY_QUERY, message)
            // question 内部的 components 数组
            val components = ArrayList<JSONObject>()
            // Each attachment becomes one item in a "referList" component. For type "image" the
            // URL is written both as "image" and "fileUrl" and fileType is "image"; every other
            // type gets fileType "file" and no "image" key.
            if (attachments.isNotEmpty()) {
                val referList = JSONObject()
                referList.put("contentType", "referList")
                val attachmentList = attachments.map { attachment ->
                    val dataItem = JSONObject()
                    dataItem.put("type", attachment.type)
                    dataItem.put("name", attachment.name)
                    if (attachment.type == "image") {
                        dataItem.put("image", attachment.url)
                    }
                    dataItem.put("fileUrl", attachment.url)
                    dataItem.put("fileType", if (attachment.type == "image") "image" else "file")
                    attachment.mimeType?.let { dataItem.put("mimeType", it) }
                    // Size is widened to Long before it is put, and both mimeType and size are
                    // left out when null.
                    attachment.size?.let { dataItem.put("size", it.toLong()) }
                    dataItem
                }
                referList.put("data", attachmentList)
                components.add(referList)
            }
            // Added after the referList, so when both exist the components array is always
            // [referList, refCards]. An empty refCards list is treated the same as null.
            if (refCards != null && refCards.isNotEmpty()) {
                val refCardsComponent = JSONObject()
                refCardsComponent.put("contentType", "refCards")
                refCardsComponent.put("data", refCards)
                components.add(refCardsComponent)
            }
            // The components key appears only when there is at least one attachment or ref card,
            // leaving a plain {query} question otherwise.
            if (components.isNotEmpty()) {
                question.put("components", components)
            }
            params.put(KEY_QUESTION, question)
            // source 字段
            params.put(KEY_SOURCE, "ACCIO_MOBILE")
            obj.put(KEY_PARAMS, params)
            return obj.toJSONString()
        }

        /** 停止会话 */
        fun createChatStop(conversationId: String, agentId: String? = null, targetDeviceId: String? = null): String {
            // Stop event for one conversation. The target is added whenever it is non-null, even
            // if blank, and the payload always carries packageRegion, as chat frames do.
            val obj = JSONObject()
            obj.put(KEY_TYPE, WsMessageType.EVENT.value)
            obj.put("method", "chat.stop")
            if (targetDeviceId != null) {
                obj.put(KEY_TARGET_DEVICE_ID, targetDeviceId)
            }
            val payload = JSONObject()
            payload.put(KEY_CONVERSATION_ID, conversationId)
            if (agentId != null) {
                payload.put(KEY_AGENT_ID, agentId)
            }
            payload.put("packageRegion", SdkConstants.regionName)
            obj.put("payload", payload)
            return obj.toJSONString()
        }

        /** 确认审批结果 */
        fun createPermissionResult(
            conversationId: String,
            agentId: String?,
            callId: String,
            userPermission: List<Map<String, Any?>>,
            messageId: String? = null,
            uniqueId: String? = null,
            ts: Long? = null,
            timeoutMs: Long? = null,
            toolName: String? = null,
            targetDeviceId: String? = null
        ): String {
            // The optional ids, ts and toolName are added only when non-null, but timeoutMs is put
            // even when null. userPermission and callId are always present.
            val obj = JSONObject()
            obj.put(KEY_TYPE, WsMessageType.EVENT.value)
            obj.put("method", "permission.result")
            if (targetDeviceId != null) {
                obj.put(KEY_TARGET_DEVICE_ID, targetDeviceId)
            }
            val payload = JSONObject()
            payload.put(KEY_CONVERSATION_ID, conversationId)
            if (messageId != null) {
                payload.put("messageId", messageId)
            }
            if (uniqueId != null) {
                payload.put("uniqueId", uniqueId)
            }
            if (agentId != null) {
                payload.put(KEY_AGENT_ID, agentId)
            }
            if (ts != null) {
                payload.put("ts", ts)
            }
            payload.put("timeoutMs", timeoutMs)
            payload.put("userPermission", userPermission)
            payload.put("callId", callId)
            if (toolName != null) {
                payload.put("toolName", toolName)
            }
            obj.put("payload", payload)
            return obj.toJSONString()
        }

        /** active 保活 */
        fun createActiveMessage(): String {
            // Keep-alive frame containing only the type field; parse maps an inbound frame of this
            // type to Unknown.
            val obj = JSONObject()
            obj.put(KEY_TYPE, WsMessageType.ACTIVE.value)
            return obj.toJSONString()
        }

        /** AskUser 对话回答：把用户自由文本答复以 ask_user.response event 形式投递。 */
        fun createAskUserResponse(
            requestId: String,
            text: String,
            cancelled: Boolean = false,
            targetDeviceId: String? = null
        ): String {
            // Free-text answer sent with mode "chat"; cancelled is always written, so a false
            // value is sent explicitly.
            val obj = JSONObject()
            obj.put(KEY_TYPE, WsMessageType.EVENT.value)
            obj.put("method", "ask_user.response")
            if (targetDeviceId != null) {
                obj.put(KEY_TARGET_DEVICE_ID, targetDeviceId)
            }
            val payload = JSONObject()
            payload.put("requestId", requestId)
            payload.put("mode", "chat")
            payload.put("text", text)
            payload.put("cancelled", cancelled)
            obj.put("payload", payload)
            return obj.toJSONString()
        }

        /**
         * AskUser answers form response.
         *
         * `ask_user.response` event with payload `{ requestId, mode, answers, annotations?, cancelled }`.
         */
        fun createAskUserAnswersResponse(
            requestId: String,
            answers: Map<String, Any?>,
            cancelled: Boolean = false,
            targetDeviceId: String? = null,
            mode: String = "form",
            annotations: Map<String, Any?>? = null
        ): String {
            // Form answers. The answers map is always sent, even when empty, while annotations are
            // added only when non-null and non-empty. Callers can override the "form" mode.
            val obj = JSONObject()
            obj.put(KEY_TYPE, WsMessageType.EVENT.value)
            obj.put("method", "ask_user.response")
            if (targetDeviceId != null) {
                obj.put(KEY_TARGET_DEVICE_ID, targetDeviceId)
            }
            val payload = JSONObject()
            payload.put("requestId", requestId)
            payload.put("mode", mode)
            payload.put("answers", answers)
            if (annotations != null && annotations.isNotEmpty()) {
                payload.put("annotations", annotations)
            }
            payload.put("cancelled", cancelled)
            obj.put("payload", payload)
            return obj.toJSONString()
        }

        /**
         * AskUser 视频生成表单确认：把用户确认/取消以 ask_user.response event 形式投递。
         */
        fun createVideoGenerateResponse(
            requestId: String,
            confirmed: Boolean,
            finalParams: Map<String, Any?>? = null,
            cancelled: Boolean = false,
            targetDeviceId: String? = null
        ): String {
            // Video-generation confirmation with mode "video_generate". Unlike the other ask_user
            // responses, "cancelled" appears only when true, and finalParams only when non-empty.
            val obj = JSONObject()
            obj.put(KEY_TYPE, WsMessageType.EVENT.value)
            obj.put("method", "ask_user.response")
            if (targetDeviceId != null) {
                obj.put(KEY_TARGET_DEVICE_ID, targetDeviceId)
            }
            val payload = JSONObject()
            payload.put("requestId", requestId)
            payload.put("mode", "video_generate")
            payload.put("confirmed", confirmed)
            finalParams?.takeIf { it.isNotEmpty() }?.let { payload.put("finalParams", it) }
            if (cancelled) payload.put("cancelled", true)
            obj.put("payload", payload)
            return obj.toJSONString()
        }

        /**
         * Heartbeat frame holding only the type field, which parse turns back into the Heartbeat
         * singleton.
         */
        fun createHeartbeat(): String {
            val obj = JSONObject()
            obj.put(KEY_TYPE, WsMessageType.HEARTBEAT.value)
            return obj.toJSONString()
        }

        /** 拉取待处理消息：message.pullPending */
        fun createPullPendingRequest(
            pullId: String,
            requestId: String,
            afterSeq: Int,
            maxUnits: Int,
            maxBytes: Int,
            targetDeviceId: String? = null
        ): String {
            // Asks for pending messages after sequence afterSeq, limited by a unit count and a
            // byte size. pullId and requestId are echoed as given, and a blank target is dropped
            // as in createEvent.
            val obj = JSONObject()
            obj.put(KEY_TYPE, WsMessageType.EVENT.value)
            obj.put("method", METHOD_MESSAGE_PULL_PENDING)
            targetDeviceId?.takeIf { it.isNotBlank() }?.let {
                obj.put(KEY_TARGET_DEVICE_ID, it)
            }
            val payload = JSONObject()
            payload.put("pullId", pullId)
            payload.put("requestId", requestId)
            payload.put("afterSeq", afterSeq)
            payload.put("maxUnits", maxUnits)
            payload.put("maxBytes", maxBytes)
            obj.put("payload", payload)
            return obj.toJSONString()
        }

        /** 按区间补拉：message.pullRange */
        fun createPullRangeRequest(
            requestId: String,
            ranges: List<SeqRange>,
            maxUnits: Int,
            maxBytes: Int,
            targetDeviceId: String? = null
        ): String {
            // Fetches specific sequence gaps. Each SeqRange is written as a two-element array of
            // its first and last values, so ranges 3..5 and 9..9 become "ranges":[[3,5],[9,9]].
            val obj = JSONObject()
            obj.put(KEY_TYPE, WsMessageType.EVENT.value)
            obj.put("method", METHOD_MESSAGE_PULL_RANGE)
            targetDeviceId?.takeIf { it.isNotBlank() }?.let {
                obj.put(KEY_TARGET_DEVICE_ID, it)
            }
            val payload = JSONObject()
            payload.put("requestId", requestId)
            // 每个区间编码为 [first, last]
            val rangeArrays = ranges.map { range ->
                JSONArray(listOf<Any>(range.first, range.last))
            }
            payload.put("ranges", JSONArray(rangeArrays))
            payload.put("maxUnits", maxUnits)
            payload.put("maxBytes", maxBytes)
            obj.put("payload", payload)
            return obj.toJSONString()
        }

        /** 序号提示：message.seqHint */
        fun createSeqHintRequest(
            hintId: String,
            requestId: String,
            firstSeenSeq: Int,
            targetDeviceId: String? = null
        ): String {
            // Reports the first sequence number the client has seen, under the given hintId and
            // requestId. A blank target is omitted as in the other sequence builders.
            val obj = JSONObject()
            obj.put(KEY_TYPE, WsMessageType.EVENT.value)
            obj.put("method", METHOD_MESSAGE_SEQ_HINT)
            targetDeviceId?.takeIf { it.isNotBlank() }?.let {
                obj.put(KEY_TARGET_DEVICE_ID, it)
            }
            val payload = JSONObject()
            payload.put("hintId", hintId)
            payload.put("requestId", requestId)
            payload.put("firstSeenSeq", firstSeenSeq)
            obj.put("payload", payload)
            return obj.toJSONString()
        }

        // ── 解析消息 ──────────────────────────────────────────────────────

        fun parse(text: String): WsMessage {
            // Only errors from parsing the text are caught here: invalid JSON, or a null result,
            // returns Unknown holding the original text.
            val obj = runCatching { JSON.parseObject(text) }.getOrNull() ?: return Unknown(text)
            // A missing "type" becomes an empty string before lookup, and any type value that
            // fromValue does not resolve ends in Unknown.
            val typeStr = obj.getString(KEY_TYPE) ?: ""
            val msgType = WsMessageType.fromValue(typeStr) ?: return Unknown(text)
            return when (msgType) {
                WsMessageType.HEARTBEAT -> Heartbeat
                // Typed variants map the whole top-level object onto the payload class. Errors
                // from toJavaObject, or a null result reaching !!, are thrown from parse rather
                // than becoming Unknown.
                WsMessageType.CHAT      -> Chat(obj.toJavaObject(ChatPayload::class.java)!!)
                WsMessageType.EVENT     -> Event(obj.toJavaObject(EventPayload::class.java)!!)
                WsMessageType.REMOTE_CMD -> RemoteCmd(obj.toJavaObject(RemoteCmdPayload::class.java)!!)
                WsMessageType.REMOTE_ACK -> RemoteCmdResponse(obj.toJavaObject(RemoteCmdResPayload::class.java)!!)
                // The raw object is passed through. A missing method becomes an empty string, so
                // callers matching on method names never receive null.
                WsMessageType.RESPONSE -> Response(obj.getString("method") ?: "", obj)
                WsMessageType.ACK      -> Ack(obj)
                WsMessageType.APPROVAL_REQUEST -> ApprovalRequest(obj)
                // After mapping, both device ids are overwritten from the top level of the frame,
                // with empty strings standing in for absent fields.
                WsMessageType.DEVICE_OFFLINE_NOTIFY -> DeviceOfflineNotify(
                    obj.toJavaObject(DeviceOfflineNotifyPayload::class.java).apply {
                        deviceIdText = obj.getString(KEY_DEVICE_ID) ?: ""
                        targetDeviceIdText = obj.getString(KEY_TARGET_DEVICE_ID) ?: ""
                    }!!
                )
                WsMessageType.DEVICE_UNPAIRED -> {
                    val pl = obj.toJavaObject(DeviceUnpairedPayload::class.java).apply {
                        targetDeviceId = obj.getString(KEY_TARGET_DEVICE_ID) ?: ""
                    }
                    DeviceUnpaired(pl!!)
                }
                WsMessageType.SESSION_KICKED -> {
                    val pl = obj.toJavaObject(SessionKickedPayload::class.java).apply {
                        targetDeviceIdText = obj.getString(KEY_TARGET_DEVICE_ID) ?: ""
                    }
                    SessionKicked(pl!!)
                }
                WsMessageType.SANDBOX_WARMING,
                WsMessageType.SANDBOX_ACTIVE,
                WsMessageType.SANDBOX_OFFLINE -> {
                    // The status is looked up by the message type's own value, so a sandbox type
                    // that VpsSandboxStatus does not recognise is reported as Unknown. Missing
                    // vpsDeviceId, sessionId or timestamp default to 0, "" and 0.
                    val status = VpsSandboxStatus.fromValue(msgType.value)
                        ?: return Unknown(text)
                    val pl = SandboxStatusPayload(
                        status,
                        obj.getLong("vpsDeviceId") ?: 0L,
                        obj.getString("sessionId") ?: "",
                        obj.getLong("timestamp") ?: 0L,
                    )
                    SandboxStatusChanged(pl)
                }
                WsMessageType.AGENTS_BOOTSTRAP_COMPLETED,
                WsMessageType.AGENTS_PREINSTALL_FINISHED,
                WsMessageType.AGENT_REGISTRY_CHANGED -> {
                    // Requires a "data" object with non-blank accountId and storageKey. For
                    // example, data {accountId:"a", storageKey:""} yields Unknown, and a "data"
                    // value that is not an object is caught by runCatching and also gives Unknown.
                    val data = runCatching { obj.getJSONObject("data") }.getOrNull() ?: return Unknown(text)
                    val accountId = data.getString("accountId")?.takeIf { it.isNotBlank() }
                        ?: return Unknown(text)
                    val storageKey = data.getString("storageKey")?.takeIf { it.isNotBlank() }
                        ?: return Unknown(text)
                    AgentCatalogChanged(
                        AgentCatalogChangedPayload(
                            msgType.value,
                            accountId,
                            storageKey
                        )
                    )
                }
                // ACTIVE is an outbound keep-alive type; when received, it is returned as Unknown
                // holding the original text.
                WsMessageType.ACTIVE -> Unknown(text)
            }
        }
    }
}
