/*
 * Converts chat message rows between ChatEntity, their fastjson JSONObject form and the SDK
 * ChatMessage model. A list of rows is stored as one JSON array string. serializeEntities passes
 * each entity through truncateToolProgress and then entityToJson, and parseEntities reads the
 * array back through entityFromJson. toChatMessage decodes the entity's nested JSON string columns
 * (tool calls, metadata, attachments, ext, ref cards) and lifts reasoning and display_segments out
 * of metadata, while toEntity merges them back into metadata before encoding. Decode failures
 * yield null or an empty value rather than an exception.
 */
package unnamed

import com.galnetra.work.sdk.aichat.model.Attachment
import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.MessageDisplaySegmentModel
import com.galnetra.work.sdk.aichat.model.Role
import com.galnetra.work.sdk.aichat.model.ToolCallSpec
import com.galnetra.work.sdk.aichat.model.UserFeedback
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.TypeReference

/*
 * 对话消息实体映射
 *
 * 负责实体 ChatEntity 与 ChatMessage (SDK域模型) 之间的转换，
 * 以及实体及其 JSON 字段的序列化/反序列化。
 */

/** JSON 序列化后的最大容许长度（10MB） */
const val MAX_JSON_BYTES = 10 * 1024 * 1024

/**
 * 安全地将实体列表 JSON 字符串解析为 ChatEntity 集合
 */
fun parseEntities(json: String?): List<ChatEntity> {
    // Null, empty or whitespace-only input returns an empty list without calling the parser.
    if (json.isNullOrBlank()) return emptyList()

    // Any parse exception, including a top-level value that is not an array, is caught and turns
    // the whole input into an empty list, so one malformed document yields no rows at all.
    return try {
        // Array items that are not objects, or that lack a non-empty id, are dropped and the
        // remaining rows keep their order.
        JSON.parseArray(json)
            ?.mapNotNull { it as? JSONObject }
            ?.mapNotNull { obj -> entityFromJson(obj) }
            ?.filter { it.id.isNotEmpty() }
            ?: emptyList()
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * 将 JSONObject 转换为 ChatEntity，忽略缺失或非法的字段
 */
private fun entityFromJson(obj: JSONObject): ChatEntity? {
    // Only a missing or empty id rejects the object. Other absent fields fall back: conversationId
    // and content to empty, role to ASSISTANT, ts to 0, and createdAt and updatedAt to the current
    // time, so a row stored without them gets new timestamps on every parse.
    val id = obj.getString("id") ?: return null
    if (id.isEmpty()) return null

    // Number fields go through optNumber and are then narrowed, so a stored timeCost of 12.7
    // becomes 12 through toInt.
    return ChatEntity(
        id = id,
        conversationId = obj.getString("conversationId") ?: "",
        serverId = obj.getString("serverId"),
        uniqueId = obj.getString("uniqueId"),
        clientId = obj.getString("clientId"),
        messageId = obj.getString("messageId"),
        turnId = obj.getString("turnId"),
        requestId = obj.getString("requestId"),
        traceId = obj.getString("traceId"),
        parentMessageId = obj.getString("parentMessageId"),
        role = obj.getString("role") ?: "ASSISTANT",
        content = obj.getString("content") ?: "",
        toolCallsJson = obj.getString("toolCallsJson"),
        toolCallId = obj.getString("toolCallId"),
        toolName = obj.getString("toolName"),
        metadataJson = obj.getString("metadataJson"),
        attachmentsJson = obj.getString("attachmentsJson"),
        orderKey = obj.optNumber("orderKey")?.toDouble(),
        userFeedback = obj.getString("userFeedback"),
        timeCost = obj.optNumber("timeCost")?.toInt(),
        agentId = obj.getString("agentId"),
        rowId = obj.getString("rowId"),
        iterationId = obj.getString("iterationId"),
        extJson = obj.getString("extJson"),
        refCardsJson = obj.getString("refCardsJson"),
        ts = obj.optNumber("ts")?.toLong() ?: 0L,
        createdAt = obj.optNumber("createdAt")?.toLong() ?: System.currentTimeMillis(),
        updatedAt = obj.optNumber("updatedAt")?.toLong() ?: System.currentTimeMillis()
    )
}

/**
 * JSONObject 扩展方法：安全获取 Number 类型的值
 */
private fun JSONObject.optNumber(key: String): Number? {
    // Returns the raw value only when it is already a Number; a numeric string such as "42" is not
    // converted and yields null.
    return when (val value = this[key]) {
        is Number -> value
        else -> null
    }
}

/**
 * 解析工具调用 JSON 数组，同时兼容 function 嵌套格式与直接平铺格式
 */
private fun parseToolCalls(json: String?): List<ToolCallSpec>? {
    // Returns null, not an empty list, for blank input, for an empty array, or when no item
    // survives, so callers see a single "no tool calls" value.
    if (json.isNullOrBlank()) return null

    return try {
        val array = JSON.parseArray(json) ?: return null
        if (array.isEmpty()) return null

        array.mapNotNull { item ->
            val call = item as? JSONObject ?: return@mapNotNull null
            // Items without an id are dropped. The others are kept even if no name is found, in
            // which case the name is an empty string.
            val id = call.getString("id") ?: return@mapNotNull null

            // 既兼容从 function 属性中提取 name，也兼容直接平铺在顶级的 name 属性
            val name = call.getString("name") ?: call.getJSONObject("function")?.getString("name") ?: ""

            // 处理 arguments，它可能会是已经解析好的 JSONObject，也可能是 JSON String
            val args = when (val rawArgs = call["arguments"] ?: call.getJSONObject("function")?.get("arguments")) {
                is JSONObject -> rawArgs.innerMap ?: emptyMap()
                is String -> try {
                    // A string that fails to parse yields an empty argument map instead of
                    // dropping the whole call.
                    JSON.parseObject(rawArgs)?.innerMap ?: emptyMap()
                } catch (e: Exception) {
                    emptyMap()
                }
                else -> emptyMap()
            }

            // type may be null and is passed through unchanged.
            val type = call.getString("type")
            ToolCallSpec(id, name, args, type)
        }.takeIf { it.isNotEmpty() }
    } catch (e: Exception) {
        // Any other failure discards all tool calls of the row.
        null
    }
}

/**
 * 序列化实体列表为 JSON 字符串，超过 10MB 的实体会剥离 tool_progress
 */
fun serializeEntities(entities: List<ChatEntity>): String {
    // Each entity is size-checked and possibly trimmed before conversion, so the stored string can
    // differ from the entities in memory.
    val array = JSONArray()
    entities.forEach { entity -> array.add(entityToJson(truncateToolProgress(entity))) }
    return array.toJSONString()
}

/**
 * 将单个 ChatEntity 转换为 JSONObject
 */
fun entityToJson(e: ChatEntity): JSONObject {
    // Every field is written even when null. Under fastjson's default toJSONString, null values
    // are omitted, so those keys are absent from the output and entityFromJson reads them back as
    // null or as its defaults.
    val obj = JSONObject()
    obj["id"] = e.id
    obj["conversationId"] = e.conversationId
    obj["serverId"] = e.serverId
    obj["uniqueId"] = e.uniqueId
    obj["clientId"] = e.clientId
    obj["messageId"] = e.messageId
    obj["turnId"] = e.turnId
    obj["requestId"] = e.requestId
    obj["traceId"] = e.traceId
    obj["parentMessageId"] = e.parentMessageId
    obj["role"] = e.role
    obj["content"] = e.content
    obj["toolCallsJson"] = e.toolCallsJson
    obj["toolCallId"] = e.toolCallId
    obj["toolName"] = e.toolName
    obj["metadataJson"] = e.metadataJson
    obj["attachmentsJson"] = e.attachmentsJson
    obj["orderKey"] = e.orderKey
    obj["userFeedback"] = e.userFeedback
    obj["timeCost"] = e.timeCost
    obj["agentId"] = e.agentId
    obj["rowId"] = e.rowId
    obj["iterationId"] = e.iterationId
    obj["extJson"] = e.extJson
    obj["refCardsJson"] = e.refCardsJson
    obj["ts"] = e.ts
    obj["createdAt"] = e.createdAt
    obj["updatedAt"] = e.updatedAt
    return obj
}

/**
 * 将数据库层模型 ChatEntity 转换为领域模型 ChatMessage
 */
fun ChatEntity.toChatMessage(): ChatMessage {
    // Each JSON column is decoded independently, so a malformed column becomes null without
    // affecting the others.
    val calls = parseToolCalls(toolCallsJson)
    
    val metadata = metadataJson?.let { json ->
        try {
            JSON.parseObject(json, object : TypeReference<Map<String, Any?>>() {})
        } catch (e: Exception) {
            null
        }
    }

    val attachments = attachmentsJson?.let { json ->
        try {
            JSON.parseObject(json, object : TypeReference<List<Attachment>>() {})
        } catch (e: Exception) {
            null
        }
    }

    val ext = extJson?.let { json ->
        try {
            JSON.parseObject(json)
        } catch (e: Exception) {
            null
        }
    }

    val refCards = refCardsJson?.let { json ->
        try {
            JSON.parseObject(json, object : TypeReference<List<Map<String, Any?>>>() {})
        } catch (e: Exception) {
            null
        }
    }

    // Reasoning comes only from metadata["reasoning"], and a blank string is treated as absent.
    val metadataReasoning = (metadata?.get("reasoning") as? String)
        ?.takeIf { it.isNotBlank() }

    // 从 metadata 中提取 displaySegments
    val segments = metadata?.get("display_segments") as? List<*>
    // A segment is dropped if id, kind or order is missing or has the wrong type. text defaults to
    // empty, and non-string entries are filtered out of toolCallIds, so ["a", 3] gives ["a"].
    val displaySegments = segments?.mapNotNull { element ->
        val map = element as? Map<*, *> ?: return@mapNotNull null
        MessageDisplaySegmentModel(
            id = map["id"] as? String ?: return@mapNotNull null,
            kind = map["kind"] as? String ?: return@mapNotNull null,
            order = (map["order"] as? Number)?.toDouble() ?: return@mapNotNull null,
            text = map["text"] as? String ?: "",
            toolCallIds = (map["toolCallIds"] as? List<*>)
                ?.filterIsInstance<String>()
                ?: emptyList()
        )
    } ?: emptyList()

    // metadata is passed as decoded and still holds the reasoning and display_segments keys
    // alongside the lifted values. An unknown userFeedback name becomes null, and createdAt and
    // updatedAt are not carried over.
    return ChatMessage(
        id = id,
        conversationId = conversationId,
        serverId = serverId,
        uniqueId = uniqueId,
        clientId = clientId,
        messageId = messageId,
        turnId = turnId,
        requestId = requestId,
        traceId = traceId,
        parentMessageId = parentMessageId,
        role = Role.fromString(role),
        content = content,
        toolCalls = calls,
        toolCallId = toolCallId,
        toolName = toolName,
        metadata = metadata,
        attachments = attachments,
        userFeedback = userFeedback?.let { try { UserFeedback.valueOf(it) } catch(e:Exception) { null } },
        timeCost = timeCost,
        agentId = agentId,
        ts = ts,
        orderKey = orderKey,
        rowId = rowId,
        iterationId = iterationId,
        ext = ext,
        refCards = refCards,
        reasoning = metadataReasoning,
        displaySegments = displaySegments
    )
}

/**
 * 将领域模型 ChatMessage 转换为数据库层模型 ChatEntity
 */
fun ChatMessage.toEntity(): ChatEntity {
    val toolCallsJson = toolCalls?.let { JSON.toJSONString(it) }

    // With Map plus, later maps win on key clashes, so resolvedReasoning and non-empty
    // displaySegments replace the same keys in metadata. For example, metadata {reasoning: "old"}
    // with resolvedReasoning "new" stores "new".
    val mergedMetadata = (metadata ?: emptyMap()) + 
        (resolvedReasoning?.let { mapOf("reasoning" to it) } ?: emptyMap()) +
        if (displaySegments.isNotEmpty()) mapOf("display_segments" to displaySegments) else emptyMap<String, Any>()
    
    // An empty merged map stores metadataJson as null rather than "{}".
    val finalMetadata = mergedMetadata.ifEmpty { null }
    val metadataJson = finalMetadata?.let { JSON.toJSONString(it) }

    val attachmentsJson = attachments?.let { JSON.toJSONString(it) }

    // createdAt and updatedAt are not passed, so they take the values ChatEntity gives omitted
    // arguments.
    return ChatEntity(
        id = id,
        conversationId = conversationId,
        serverId = serverId,
        uniqueId = uniqueId,
        clientId = clientId,
        messageId = messageId,
        turnId = turnId,
        requestId = requestId,
        traceId = traceId,
        parentMessageId = parentMessageId,
        role = role.name,
        content = content,
        toolCallsJson = toolCallsJson,
        toolCallId = toolCallId,
        toolName = toolName,
        metadataJson = metadataJson,
        attachmentsJson = attachmentsJson,
        orderKey = orderKey,
        userFeedback = userFeedback?.name,
        timeCost = timeCost,
        agentId = agentId,
        rowId = rowId,
        iterationId = iterationId,
        extJson = ext?.toJSONString(),
        refCardsJson = refCards?.let { JSON.toJSONString(it) },
        ts = ts
    )
}

/**
 * 当 JSON 序列化后的实体字符串体积过大（超过 10MB）时，尝试剥离 tool_progress 字段。
 */
private fun truncateToolProgress(entity: ChatEntity): ChatEntity {
    // Entities without metadata are returned untouched even when oversized, because only
    // tool_progress inside metadata can be stripped.
    val raw = entity.metadataJson
    if (raw.isNullOrEmpty()) return entity

    // 先序列化成 JSON 来判断总体积是否超限
    val json = entityToJson(entity).toJSONString()
    // The whole entity's serialized length is measured, not just its metadata, so a large content
    // field can also trigger stripping.
    if (json.length <= MAX_JSON_BYTES) return entity

    val obj = try {
        JSON.parseObject(entity.metadataJson)
    } catch (e: Exception) {
        // 遇到解析异常，放弃剪裁并原样返回
        return entity
    }

    // Only tool_progress is removed, and a fixed note is appended to content in both branches. If
    // the entity is still too large afterwards, it is kept as it is. Metadata without
    // tool_progress leaves the entity unchanged.
    return if (obj.containsKey("tool_progress")) {
        obj.remove("tool_progress")
        
        if (obj.isEmpty()) {
            // 如果去除 tool_progress 后元数据变成了空，主动将整个 metadata 字段制空
            entity.copy(
                metadataJson = null,
                content = entity.content + "\n\n[tool_progress 内容超过 10MB，已被截断]"
            )
        } else {
            // 否则仅清除 tool_progress 字段并保留其它元数据
            entity.copy(
                metadataJson = obj.toJSONString(),
                content = entity.content + "\n\n[tool_progress 内容超过 10MB，已被截断]"
            )
        }
    } else {
        entity
    }
}

/** The row mapping as one object, the form the local data source and history code call. */
object ChatMessageEntityMapper {
    /**
     * The qualified names are needed because these members share names with the top-level
     * functions; unqualified calls would resolve to the members themselves and recurse.
     */
    fun parseEntities(json: String?): List<ChatEntity> = unnamed.parseEntities(json)

    fun serializeEntities(entities: List<ChatEntity>): String = unnamed.serializeEntities(entities)

    fun toChatMessage(entity: ChatEntity): ChatMessage = entity.toChatMessage()

    fun fromChatMessage(message: ChatMessage): ChatEntity = message.toEntity()
}
