/*
 * Keeps one connector-selection draft per scope string in app-private SharedPreferences, stored as
 * JSON with the selection, pinned provider names and a revision id. Each saveDraft writes a fresh
 * random revision. exportHandoff packs a scope with its current revision, and clearMatching later
 * deletes the draft only if that revision is still the stored one, so a newer save survives. The
 * companion builds a pipe-joined key from session, link and device state.
 */
package com.galnetra.work.connectors

import android.content.Context
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.auth.ConnectorSelection
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import java.util.UUID
import unnamed.SelectionState
import unnamed.SessionHolder
import unnamed.WsUrlBuilder

class DraftStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "work_connector_task_draft",
        Context.MODE_PRIVATE,
    )

    fun clearMatching(handoff: String, expectedScope: String?) {
        // A handoff that does not parse is ignored and nothing is removed.
        val parsed = runCatching { JSON.parseObject(handoff) }.getOrNull() ?: return
        val scope = parsed.getString("scope")
        // A null expectedScope never matches, because a null scope has already returned.
        if (scope == null || scope != expectedScope) {
            return
        }

        // A draft saved after the export has a new UUID, so it fails this check and is kept.
        if (loadDraft(scope)?.revision == parsed.getString("revision")) {
            prefs.edit().remove(scope).apply()
        }
    }

    fun exportHandoff(scope: String): String {
        val draft = loadDraft(scope)
        return JSONObject().apply {
            put("scope", scope)
            // The revision is null when no readable draft exists for the scope.
            put("revision", draft?.revision)
        }.toJSONString()
    }

    fun loadDraft(scope: String): Draft? {
        val raw = prefs.getString(scope, null) ?: return null
        // Corrupt JSON or a missing revision (null into a non-null field) gives null instead of
        // throwing; a missing providers array becomes empty and non-string entries are dropped.
        return runCatching {
            val json = JSON.parseObject(raw)
            Draft(
                selection = ConnectorSelection.fromJson(json.getJSONObject("selection")),
                pinnedProviders = json.getJSONArray("providers").orEmpty().mapNotNull { it as? String },
                revision = json.getString("revision"),
            )
        }.getOrNull()
    }

    fun saveDraft(scope: String, selection: SelectionState): Draft {
        val draft = Draft(
            selection = selection.connectorSelection(),
            pinnedProviders = selection.providers().toList(),
            revision = UUID.randomUUID().toString(),
        )
        prefs.edit()
            .putString(
                scope,
                JSONObject().apply {
                    put("selection", draft.selection.toJson())
                    put("providers", draft.pinnedProviders)
                    put("revision", draft.revision)
                }.toJSONString(),
            )
            .apply()
        return draft
    }

    data class Draft(
        val selection: ConnectorSelection,
        val pinnedProviders: List<String>,
        val revision: String,
    )

    companion object {
        /**
         * Builds a "gateway|user|target|linkType|device" key, or null when the user,
         * the link state or the device is not available.
         */
        fun buildConnectorKey(linkType: RcLinkType): String? {
            val uid = SessionHolder.current().accountId?.takeUnless { it.isBlank() } ?: return null
            val linkSnapshot = AccioWorkRuntime.sessionStateFlow.value
            // The link snapshot must belong to the same account and be connected.
            if (linkSnapshot.accountId != uid || !linkSnapshot.isConnected) {
                return null
            }

            // PC needs a positive device id; every other link type uses the fixed "vps".
            val deviceRef = when (linkType) {
                RcLinkType.PC -> AccioWorkRuntime.deviceStateFlow().value?.deviceId?.takeIf { it > 0L }?.toString()
                else -> "vps"
            }

            if (deviceRef == null || deviceRef.isBlank()) {
                return null
            }

            // Example: uid "u1", stableKey "s", PC, device 7 gives host + "|u1|s|PC|7".
            return WsUrlBuilder.getGatewayHost() + "|" + uid + "|" + linkSnapshot.space.stableKey + "|" + linkType.name + "|" + deviceRef
        }
    }
}
