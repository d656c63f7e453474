/*
 * Turns an interaction-request payload into AskUserRequest objects, validating all or nothing.
 * parseRequests walks the requests array and hands each item's nested data to parseQuestions,
 * parseFields, parsePalettes, readStringList and parseFieldDefaults. The list helpers share one
 * convention: an absent key gives an empty list, while a key present with the wrong type gives
 * null. parseRequests turns any such null into a null result for the whole batch. No mutable state
 * is shared; duplicate checks use sets local to each call.
 */
package com.galnetra.work.sdk.aichat.store

import com.galnetra.work.sdk.aichat.store.RequestStore.AskUserField
import com.galnetra.work.sdk.aichat.store.RequestStore.AskUserOption
import com.galnetra.work.sdk.aichat.store.RequestStore.AskUserPalette
import com.galnetra.work.sdk.aichat.store.RequestStore.AskUserQuestion
import com.galnetra.work.sdk.aichat.store.RequestStore.AskUserRequest
import com.galnetra.work.sdk.aichat.store.RequestStore.AskUserVideoGenerate
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

/**
 * Parser for interaction request payloads.
 */
object InteractionRequestParser {

    /**
     * Allowed [AskUserRequest.mode] values. Unknown modes reject the whole batch.
     */
    @JvmField
    val allowedModes: Set<String> = setOf(
        "chat",
        "form",
        "fields",
        "palette",
        "video_generate",
    )

    /**
     * Returns the value only when it already is a JSONArray; an absent key, JSON null and every
     * other type all give null, so callers use containsKey to tell absence from a bad type.
     */
    fun getJsonArray(item: JSONObject, key: String): JSONArray? {
        return when (val raw = item[key]) {
            is JSONArray -> raw
            else -> null
        }
    }

    /**
     * Parse the `requests` array from a payload given as a [JSONObject] or a JSON string.
     *
     * Each item is validated, unknown fields are ignored, and any format/value
     * error fails the entire batch (returns null).
     *
     * Validation:
     * - `conversationId` must not be blank; an item's `conversationId`, if present, must equal it
     * - `mode` is a known value or absent (treated as `"chat"`)
     * - `requestId` is non-empty after trimming and unique within the batch
     * - `hostAction`, if present, is an object
     * - each `fields[i].id` and `palettes[i].id` is non-empty and unique within a request
     */
    fun parseRequests(conversationId: String, result: Any?): List<AskUserRequest>? {
        // A blank conversation id rejects the batch before any parsing.
        if (conversationId.isBlank()) return null
        return try {
            // Only a JSONObject or a string is accepted; any other input gives null here, and the
            // next line then returns null.
            val jsonObj: JSONObject? = when (result) {
                is JSONObject -> result
                is String -> JSON.parseObject(result)
                else -> null
            }
            // A missing or non-array "requests" rejects, while an empty array yields an empty
            // list.
            val rawArray = jsonObj?.get("requests") as? JSONArray ?: return null
            val seenIds = mutableSetOf<String>()
            val requests = ArrayList<AskUserRequest>(rawArray.size)
            for (i in 0 until rawArray.size) {
                val rawItem = rawArray[i] as? JSONObject ?: return null
                // Example: " r1 " becomes "r1"; "   " trims to empty and rejects; a later item
                // with "r1 " collides with it and rejects the batch.
                val requestId = (rawItem["requestId"] as? String ?: return null)
                    .trim().takeIf { it.isNotEmpty() } ?: return null
                if (!seenIds.add(requestId)) return null

                // An absent item conversationId is allowed, but a present value that is not a
                // string, or differs from the argument, rejects.
                if (rawItem.containsKey("conversationId")) {
                    val itemCid = rawItem["conversationId"] as? String ?: return null
                    if (itemCid != conversationId) return null
                }

                val mode: String = if (rawItem.containsKey("mode")) {
                    val m = rawItem["mode"] as? String ?: return null
                    if (m !in allowedModes) return null
                    m
                } else {
                    "chat"
                }

                // hostAction must be an object; only its "kind" string is kept on the request.
                if (rawItem.containsKey("hostAction") && rawItem["hostAction"] !is JSONObject) return null

                // fastjson's getString converts non-string values to text, unlike the strict casts
                // above; a numeric agentId 42 becomes "42".
                val agentId: String? = rawItem.getString("agentId")
                val toolCallId: String? = rawItem.getString("toolCallId")
                val sessionKey: String? = rawItem.getString("sessionKey")
                val question: String = rawItem.getString("question") ?: ""
                val placeholder: String? = rawItem.getString("placeholder")
                // getBooleanValue gives false when the key is absent.
                val allowSkip: Boolean = rawItem.getBooleanValue("allowSkip")

                // Each helper returns null for malformed input, and the elvis return exits
                // parseRequests from inside the try.
                val quickReplies = readStringList(rawItem, "quickReplies") ?: return null
                val questions = parseQuestions(rawItem) ?: return null
                val fields = parseFields(rawItem) ?: return null
                val palettes = parsePalettes(rawItem) ?: return null

                // A present but malformed video-generate block rejects the batch.
                val videoGenerate = parseFieldDefaults(rawItem)
                // parseFieldDefaults returns null both when no video keys exist and when they are
                // malformed. Example: "defaults" holding a string gives null with the key present,
                // so the batch rejects; an item with none of the three keys is accepted with a
                // null videoGenerate.
                if (videoGenerate == null &&
                    (rawItem.containsKey("defaults") || rawItem.containsKey("estimated") || rawItem.containsKey("lockedFields"))
                ) return null

                requests.add(
                    AskUserRequest(
                        requestId = requestId,
                        conversationId = conversationId,
                        agentId = agentId,
                        toolCallId = toolCallId,
                        sessionKey = sessionKey,
                        mode = mode,
                        question = question,
                        placeholder = placeholder,
                        allowSkip = allowSkip,
                        quickReplies = quickReplies,
                        questions = questions,
                        fields = fields,
                        palettes = palettes,
                        videoGenerate = videoGenerate,
                        requestedAt = rawItem.getLong("requestedAt") ?: System.currentTimeMillis(),
                        countdownSeconds = rawItem.getInteger("countdownSeconds"),
                        hostActionKind = (rawItem["hostAction"] as? JSONObject)?.getString("kind"),
                    ),
                )
            }
            requests
        } catch (e: Exception) {
            // Exceptions from parsing or type conversion yield the same null as a failed
            // validation.
            null
        }
    }

    fun parseFields(item: JSONObject): List<AskUserField>? {
        // List's init lambda is inline, so each return null inside it exits parseFields itself.
        val arr = getJsonArray(item, "fields") ?: return if (item.containsKey("fields")) null else emptyList()
        val seen = mutableSetOf<String>()
        return List(arr.size) { idx ->
            val obj = arr[idx] as? JSONObject ?: return null
            // Unlike requestId, field ids are not trimmed, so " " counts as a valid id.
            val id = (obj["id"] as? String ?: return null).takeIf { it.isNotEmpty() } ?: return null
            if (!seen.add(id)) return null
            AskUserField(
                id = id,
                label = obj.getString("label") ?: "",
                placeholder = obj.getString("placeholder"),
                icon = obj.getString("icon"),
            )
        }
    }

    fun parsePalettes(item: JSONObject): List<AskUserPalette>? {
        val arr = getJsonArray(item, "palettes") ?: return if (item.containsKey("palettes")) null else emptyList()
        val seenIds = mutableSetOf<String>()
        return List(arr.size) { idx ->
            val obj = arr[idx] as? JSONObject ?: return null
            val id = (obj["id"] as? String ?: return null).takeIf { it.isNotEmpty() } ?: return null
            if (!seenIds.add(id)) return null
            // A palette without "colors" gets an empty list; a non-array value or a non-string
            // color rejects.
            val colors = readStringList(obj, "colors") ?: return null
            AskUserPalette(
                id = id,
                label = obj.getString("label") ?: "",
                colors = colors,
            )
        }
    }

    fun parseQuestions(item: JSONObject): List<AskUserQuestion>? {
        val arr = getJsonArray(item, "questions") ?: return if (item.containsKey("questions")) null else emptyList()
        return List(arr.size) { idx ->
            val obj = arr[idx] as? JSONObject ?: return null
            // Missing options become an empty list, but a present non-array value rejects.
            val optsArr = getJsonArray(obj, "options") ?: if (obj.containsKey("options")) return null else JSONArray()
            List(optsArr.size) { optIdx ->
                val optObj = optsArr[optIdx] as? JSONObject ?: return null
                AskUserOption(
                    label = optObj.getString("label") ?: "",
                    description = optObj.getString("description") ?: "",
                )
            }.let { opts ->
                AskUserQuestion(
                    question = obj.getString("question") ?: "",
                    header = obj.getString("header") ?: "",
                    options = opts,
                    multiSelect = obj.getBooleanValue("multiSelect"),
                    allowSkip = obj.getBooleanValue("allowSkip"),
                    recommended = obj.getInteger("recommended"),
                )
            }
        }
    }

    /**
     * Example: a missing key gives an empty list, ["a","b"] gives both strings, and ["a",1] or a
     * non-array value gives null.
     */
    fun readStringList(item: JSONObject, key: String): List<String>? {
        if (!item.containsKey(key)) return emptyList()
        val arr = item[key] as? JSONArray ?: return null
        val out = ArrayList<String>(arr.size)
        for (i in 0 until arr.size) {
            val value = arr[i] as? String ?: return null
            out.add(value)
        }
        return out
    }

    fun parseFieldDefaults(item: JSONObject): AskUserVideoGenerate? {
        // defaults and estimated must be objects when present; any other value returns null, which
        // the caller treats as malformed.
        val defaults = when (val value = item["defaults"]) {
            null -> null
            is JSONObject -> value
            else -> return null
        }
        val estimated = when (val value = item["estimated"]) {
            null -> null
            is JSONObject -> value
            else -> return null
        }
        // With none of the three keys present, there is no video-generate block.
        if (defaults == null && estimated == null && !item.containsKey("lockedFields")) return null
        return AskUserVideoGenerate(
            defaultsJson = defaults?.toJSONString(),
            lockedFields = readStringList(item, "lockedFields") ?: return null,
            estimatedCredits = estimated?.getInteger("credits"),
            remainingCredits = item.getInteger("remainingCredits"),
        )
    }
}
