/*
 * Turns loosely shaped server maps, either fastjson JSONObject or plain Map, into space snapshots
 * and team lists. A payload may wrap the real object under space, result or data, and spaceMap
 * peels these layers recursively. Every field value goes through text, so strings and numbers both
 * count and blank values read as null. isExplicitlyUnavailable separates a deliberately null space
 * from a payload that simply could not be read.
 */
package com.galnetra.work.sdk.aichat.remote.model

import com.alibaba.fastjson.JSONObject
import java.util.Locale

internal object SpacePayloadParser {
    fun isExplicitlyUnavailable(source: Any?): Boolean {
        if (source == null) {
            return true
        }
        val payload = map(source) ?: return false
        // A Boolean false success is not taken as proof that the space is gone.
        if (payload["success"] == false) return false
        // A space key that is present but null is the explicit signal.
        if (payload.containsKey("space")) return payload["space"] == null
        // Without a space key, data is checked before result; with neither wrapper the answer is
        // false.
        val nested = payload["data"] ?: payload["result"] ?: return false
        return isExplicitlyUnavailable(nested)
    }

    fun observation(
        source: Any?,
        requireAccount: Boolean = false,
        requireStorage: Boolean = false,
    ): RemoteSpaceSnapshot? {
        val snapshot = snapshot(source) ?: return null
        // A snapshot that lacks a required account or storage key is dropped as if it never
        // parsed.
        if (requireAccount && snapshot.accountId.isNullOrBlank()) return null
        if (requireStorage && snapshot.storageKey.isNullOrBlank()) return null
        return snapshot
    }

    fun snapshot(source: Any?): RemoteSpaceSnapshot? {
        val payload = map(source) ?: return null
        // Success may come as a Boolean or as text, so "FALSE" is rejected too.
        if (payload["success"] == false || payload["success"]?.toString().equals("false", ignoreCase = true)) return null
        val space = spaceMap(payload) ?: return null
        val kind = text(space["kind"])?.lowercase(Locale.ROOT)
        // A team space needs a teamId, and an unknown kind yields null instead of a default.
        val identity = when (kind) {
            "personal" -> AppSpaceId.personal
            "team" -> text(space["teamId"])?.let(AppSpaceId.Companion::team) ?: return null
            else -> return null
        }
        return RemoteSpaceSnapshot(
            identity = identity,
            accountId = text(space["accountId"]),
            storageKey = text(space["storageKey"]),
            teamName = text(space["teamName"]),
            role = text(space["role"]),
        )
    }

    fun teams(source: Any?): List<AvailableTeam>? {
        var current: Any? = source
        // Unwraps at most four levels: {data:{teams:[…]}} reaches the list on the third pass, and
        // deeper nesting returns null.
        repeat(4) {
            when (current) {
                is List<*> -> {
                    // A malformed item is skipped; it does not fail the whole list.
                    return current.mapNotNull(::team)
                }

                else -> {
                    val map = map(current) ?: return null
                    current = map["data"]
                        ?: map["teams"]
                        ?: map["list"]
                        ?: return null
                }
            }
        }
        return null
    }

    private fun spaceMap(payload: Map<*, *>): Map<*, *>? {
        if (payload["success"] == false || payload["success"]?.toString().equals("false", ignoreCase = true)) return null
        if (payload.containsKey("space") && payload["space"] == null) return null
        // space wins over result, which wins over data.
        val candidate = payload["space"] ?: payload["result"] ?: payload["data"]
        // With no wrapper key left, this map is the space itself.
        if (candidate == null) return payload
        return map(candidate)?.let(::spaceMap)
    }

    private fun team(source: Any?): AvailableTeam? {
        val item = map(source) ?: return null
        // A missing teamId, termCode, teamName or role drops the team; the other fields are
        // optional.
        return AvailableTeam(
            teamId = text(item["teamId"]) ?: return null,
            termCode = text(item["termCode"]) ?: return null,
            teamName = text(item["teamName"]) ?: return null,
            teamShortName = text(item["teamShortName"]).orEmpty(),
            teamIcon = text(item["teamIcon"]),
            role = text(item["role"]) ?: return null,
            planId = text(item["planId"]),
        )
    }

    private fun text(value: Any?): String? {
        // 数字值也按文本处理，不视为缺失
        if (value !is String && value !is Number) return null
        // For example, 42 becomes "42" and "  " becomes null.
        return value.toString().trim().takeIf(String::isNotEmpty)
    }

    private fun map(source: Any?): Map<*, *>? = when (source) {
        is JSONObject -> source
        is Map<*, *> -> source
        else -> null
    }
}
