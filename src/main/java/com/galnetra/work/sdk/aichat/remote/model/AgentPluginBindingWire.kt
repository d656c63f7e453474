/*
 * params builds the request map and always asks for binding version 2. parse turns a
 * RemoteCommandResponse into AgentPluginBindings, decoding a string result as JSON first. The
 * legacy path recurses through nested maps via legacyIds. The v2 path unwraps an envelope and
 * checks the agent, the protocol version, the IDs and the revision. Failure flags become
 * RemoteCommandException, and malformed shapes throw from error or check.
 */
package com.galnetra.work.sdk.aichat.remote.model

import com.alibaba.fastjson.JSON
import java.math.BigDecimal

/**
 * Builds request params for and parses responses of the `agent.pluginBindings.{list,toggle}` events,
 * in both the legacy and the v2 response format.
 */
object AgentPluginBindingWire {
    const val LIST_EVENT = "agent.pluginBindings.list"
    const val TOGGLE_EVENT = "agent.pluginBindings.toggle"

    /**
     * Accepts only whole values. A Number must convert exactly to Long through BigDecimal, so 2.0
     * gives 2 while 2.5 gives null. A String must be all ASCII digits, so "-1" and "+2" give null,
     * and negatives are dropped at the end.
     */
    private fun nonNegativeInteger(value: Any?): Long? {
        val parsed = when (value) {
            is Number -> runCatching { BigDecimal(value.toString()).longValueExact() }.getOrNull()
            is String -> if (value.isNotEmpty() && value.all { it in '0'..'9' }) value.toLongOrNull() else null
            else -> null
        }
        return parsed?.takeIf { it >= 0 }
    }

    fun params(agentId: String, conversationId: String? = null): Map<String, Any> {
        require(agentId.isNotBlank()) { "agentId is required for Plugin bindings" }
        return buildMap {
            put("agentId", agentId)
            put("pluginBindingVersion", 2)
            // A blank conversationId is treated like null and left out of the map.
            conversationId?.takeIf { it.isNotBlank() }?.let { put("conversationId", it) }
        }
    }

    fun parse(response: RemoteCommandResponse, agentId: String, v2: Boolean): AgentPluginBindings {
        if (!response.success) {
            throw RemoteCommandException(
                response.code ?: "PLUGIN_BINDING_FAILED",
                response.message ?: "Plugin binding request failed"
            )
        }
        val rawResult = response.data?.result
        val result = if (rawResult is String) JSON.parse(rawResult) else rawResult
        if (!v2) {
            return AgentPluginBindings(
                agentId = agentId,
                pluginIds = legacyIds(result),
                revision = null,
                pluginBindingVersion = null
            )
        }
        val envelope = result as? Map<*, *> ?: error("Invalid Plugin binding response")
        // Any one of these three markers counts as failure. The code and message come from the
        // nested error map first, then from the envelope, then from the defaults.
        if (envelope["success"] == false || envelope["ok"] == false || envelope["error"] != null) {
            val error = envelope["error"] as? Map<*, *>
            throw RemoteCommandException(
                (error?.get("code") as? String) ?: (envelope["code"] as? String)
                    ?: "PLUGIN_BINDING_FAILED",
                (error?.get("message") as? String) ?: (envelope["message"] as? String)
                    ?: "Plugin binding request failed"
            )
        }
        // Uses the data map when present; otherwise the fields sit on the envelope itself.
        val payload = envelope["data"] as? Map<*, *> ?: envelope
        if (v2) {
            // The response must echo the requested agentId and protocol version 2, where "2" or
            // 2.0 pass and 3 fails.
            check(payload["agentId"] == agentId) { "Plugin binding response belongs to another Agent" }
            check(nonNegativeInteger(payload["pluginBindingVersion"]) == 2L) { "Invalid Plugin binding protocol" }
        }
        val ids = payload["pluginIds"] as? List<*>
            ?: error("Plugin binding response has no pluginIds")
        // A single blank or non-String entry rejects the whole list instead of being filtered out.
        check(ids.all { it is String && it.isNotBlank() }) { "Invalid Plugin IDs" }
        val rawRevision = payload["revision"]
        val revision = nonNegativeInteger(rawRevision)
        // An absent revision stays null, but a present one that is negative, fractional or
        // non-numeric fails.
        check(rawRevision == null || revision != null) { "Invalid Plugin binding revision" }
        return AgentPluginBindings(
            agentId = agentId,
            pluginIds = ids.filterIsInstance<String>().toList(),
            revision = revision,
            pluginBindingVersion = if (v2) 2 else null
        )
    }

    /**
     * A list is returned after the same ID check. A map is searched for pluginIds, then result,
     * then data, recursing into the first key present, so {"data":{"pluginIds":[...]}} resolves
     * two levels down.
     */
    private fun legacyIds(value: Any?): List<String> {
        when (value) {
            is List<*> -> {
                check(value.all { it is String && it.isNotBlank() }) { "Invalid legacy Plugin IDs" }
                return value.filterIsInstance<String>().toList()
            }
            is Map<*, *> -> Unit
            else -> error("Invalid legacy Plugin binding response")
        }
        if (value["success"] == false || value["ok"] == false || value["error"] != null) {
            // Without a nested error map, the code and message are read from the map itself.
            val error = value["error"] as? Map<*, *> ?: value
            throw RemoteCommandException(
                (error["code"] as? String) ?: "PLUGIN_BINDING_FAILED",
                (error["message"] as? String) ?: "Plugin binding request failed"
            )
        }
        listOf("pluginIds", "result", "data").forEach { key ->
            if (value.containsKey(key)) return legacyIds(value[key])
        }
        error("Legacy Plugin binding response has no pluginIds")
    }
}
