package com.galnetra.work.home

import android.content.Context
import android.content.SharedPreferences
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.remote.model.AppSpaceId
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import org.json.JSONArray
import org.json.JSONObject
import unnamed.AiChatLinkResolver
import unnamed.AppSpaceManager
import unnamed.AppSpaceState
import unnamed.SessionHolder

/**
 * Display order for agents on Home, kept per scope (a session or cache key). The full order is
 * persisted and merged with newly seen agents on every call; the first five ids shown on Home
 * are kept stable as long as the order they were built from does not change.
 */
class AgentPriorityStore(context: Context) {
    companion object {
        /**
         * Preset agent types in their default order. Accio always ranks first, then these in
         * array order, then all remaining agents.
         */
        private val DEFAULT_AGENT_IDS: List<String> = listOf(
            "accio",
            "accio-com-buyer-assistant",
            "design_expert",
            "alibaba-com-reception-assistant",
            "alibaba-com-seller-assistant",
            "business-opportunity-expert",
            "seo-geo-toolkit",
            "exhibition-copilot",
            "jungle-scout-product-expert",
            "site-builder",
            "omni-ecommerce-manager",
        )

        private var instance: AgentPriorityStore? = null

        /**
         * Synchronized so only one instance is created; it keeps only the application context.
         */
        @Synchronized
        fun getInstance(context: Context): AgentPriorityStore =
            instance ?: AgentPriorityStore(context).also { instance = it }

        /** Preset agent types in their default order. */
        fun getDefaultOrder(): List<String> = DEFAULT_AGENT_IDS

        /** Default rank: Accio 0, presets by their position, every other agent after all presets. */
        private fun rankOf(agent: AgentVO): Int {
            if (AgentHomeSelector.isAccioAgent(agent)) return 0
            val idx = getDefaultOrder().indexOf(agent.agentType)
            // For example "design_expert" ranks 2 and an unknown type ranks 11, after every
            // preset.
            return if (idx >= 0) idx else getDefaultOrder().size
        }

        /**
         * Arranges the first five agents around the lead: odd positions in reverse before it,
         * even positions after it (indices 3, 1, 0, 2, 4).
         */
        fun interleave(ordered: List<AgentVO>): List<AgentVO> {
            val top5 = ordered.take(5)
            val odd = top5.filterIndexed { i, _ -> i % 2 == 1 }
            val even = top5.filterIndexed { i, _ -> i > 0 && i % 2 == 0 }
            // For A,B,C,D,E this gives D,B,A,C,E; with two agents it gives B,A, and an empty list
            // stays empty.
            return odd.reversed() + top5.take(1) + even
        }

        /**
         * Builds the Home session key for an account. PC keys combine device and app space, VPS
         * keys combine the app space with the storage key when there is one. Returns null when a
         * PC link has no device or the app space cannot be resolved.
         */
        fun buildSessionKey(
            account: String,
            link: RcLinkType,
            deviceId: String?,
            state: AppSpaceState,
            cachedSpace: () -> AppSpaceId?,
            vpsStorageKey: (AppSpaceId) -> String? = { null },
        ): String? {
            if (link == RcLinkType.PC && deviceId.isNullOrBlank()) return null
            val id = AiChatLinkResolver.resolveAppSpaceId(account, state, cachedSpace) ?: return null
            if (link == RcLinkType.PC) return "$account|pc:$deviceId:${id.stableKey}"
            val storageKey = vpsStorageKey(id)
            val bucket = "$account|vps:${id.stableKey}"
            // For account "u1" and stable key "s" this is "u1|vps:s", or "u1|vps:s|storage:k" with
            // storage key "k".
            return if (!storageKey.isNullOrBlank()) "$bucket|storage:$storageKey" else bucket
        }

        // Without a device id, a PC link of the active account falls back to the runtime's cached device.
        private fun resolveDeviceId(link: RcLinkType, deviceId: String?, account: String?): String? {
            if (deviceId != null) return deviceId
            if (link != RcLinkType.PC || account == null) return null
            if (AppSpaceManager.state.value.accountId != account) return null
            val cached = AccioWorkRuntime.statusFlow.value
            // A device id of zero or below counts as no device.
            return cached?.snapshotDeviceId?.takeIf { it > 0 }?.toString()
        }

        /**
         * Cache key from link type, device and the account's app space. Uses the live space when
         * the account's session is ready, else the account's saved space, else the personal space.
         */
        fun buildCacheKey(link: RcLinkType, deviceId: String?, account: String?): String {
            val id = AppSpaceManager.state.value
            val space = when {
                // The live space is used only for this account's session when it is ready and not
                // switching spaces.
                account != null && id.accountId == account && id.isReady && !id.isSwitching ->
                    id.currentSpaceId.stableKey
                account != null -> AppSpaceManager.getSavedSpace(account)?.stableKey ?: "personal"
                else -> "personal"
            }
            return if (link == RcLinkType.VPS) {
                "vps:$space"
            } else {
                "pc:${resolveDeviceId(link, deviceId, account) ?: "unselected"}:$space"
            }
        }

        /** Session key of the current account, or null when there is no account. */
        fun currentKey(link: RcLinkType, deviceId: String?): String? {
            // A blank account id counts as no account.
            val account = SessionHolder.current().accountId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val state = AppSpaceManager.state.value
            return buildSessionKey(
                account = account,
                link = link,
                deviceId = resolveDeviceId(link, deviceId, account),
                state = state,
                cachedSpace = { AppSpaceManager.getSavedSpace(account) },
                vpsStorageKey = { AppSpaceManager.getVpsStorageKey(account, it) },
            )
        }
    }

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("accio_work_home_agent_priority", Context.MODE_PRIVATE)

    // Account is read once, as soon as the session is ready.
    private var loaded = false
    private var cachedAccount: String? = null
    // scope → last computed full order.
    private val orderByScope = mutableMapOf<String, List<String>>()
    // scope → ids last shown on Home.
    private val homeIdsByScope = mutableMapOf<String, List<String>>()
    // scope → PC source agent last moved to the front.
    private val sourceTargetByScope = mutableMapOf<String, String>()

    /**
     * Request key of an attributed agent-install campaign whose target Home is waiting for (the
     * target is stored under "<key>:type"/"<key>:value" once the campaign answers); null when no
     * install is pending.
     */
    @Volatile
    var pendingInstallKey: String? = null

    fun getStoredAccount(): String? {
        val guid = AppSpaceManager.state.value
        // The account is captured on the first call after the session is ready; later account
        // changes are not picked up by this instance.
        if (!loaded && guid.isReady) {
            loaded = true
            cachedAccount = guid.accountId
        }
        return cachedAccount
    }

    /** Persisted Home window: the order prefix it was built from and the ids shown. */
    data class Window(val basis: List<String>, val ids: List<String>)

    private fun JSONArray.toStringList(): List<String> = (0 until length()).map { getString(it) }

    /**
     * Orders [agents] for Home in [scope]. Agents are ranked by recent query promotion, default
     * rank, creation time of custom agents and the persisted order; the first five stay stable
     * while their basis is unchanged. A new PC [sourceTarget] moves to the front once, and
     * [restoredId] is inserted into the first five when missing. Only [complete] snapshots are
     * persisted.
     */
    @Synchronized
    fun orderAgents(
        agents: List<AgentVO>,
        scope: String?,
        restoredId: String?,
        hasSource: Boolean = false,
        sourceTarget: String? = null,
        complete: Boolean = true,
    ): List<AgentVO> {
        // Blank ids are dropped and, for a duplicate id, the first agent wins.
        val valid = agents.filter { it.id.isNotBlank() }.distinctBy { it.id }
        val byId = valid.associateBy { it.id }
        // With no valid agents nothing is read or written.
        if (byId.isEmpty()) return emptyList()

        // Persisted order of this scope.
        var order = scope?.let { readIds("order:$it") }.orEmpty()
        // Promoted query agents, only applied to complete snapshots.
        val querySlice = when {
            // Query promotion is ignored without a scope or for incomplete snapshots.
            scope == null || !complete -> null
            else -> readIds("query:$scope")
        }
        val queryIds = querySlice.orEmpty()
        val qRank = queryIds.withIndex().associate { it.value to it.index }
        val rank = order.withIndex().associate { it.value to it.index }
        val sorted = byId.values.sortedWith(
            compareBy<AgentVO> { qRank[it.id] ?: Int.MAX_VALUE }
                .thenBy { rankOf(it) }
                .thenByDescending { if (rankOf(it) == DEFAULT_AGENT_IDS.size) it.createdAt else 0L }
                .thenBy { rank[it.id] ?: Int.MAX_VALUE })
        val sortedIds = sorted.map { it.id }

        // The in-memory order wins; without one, a complete snapshot restarts the order.
        val cachedOrder = if (scope != null) orderByScope[scope] else null
        if (cachedOrder == null) {
            // A complete snapshot drops the persisted order so the fresh sort decides everything,
            // except when a source is expected but its target is not known yet; then the persisted
            // order is kept.
            if (complete && (!hasSource || sourceTarget != null)) order = emptyList()
        } else {
            order = cachedOrder
        }

        val list = buildList {
            // Ids already in the order keep their places and the sort only places agents new to
            // it; distinct keeps the first occurrence.
            addAll(order.filter { byId.containsKey(it) })
            addAll(sortedIds)
        }.distinct().toMutableList()
        val fromSource = complete && sourceTarget != null && byId.containsKey(sourceTarget) &&
            (cachedOrder == null || sourceTargetByScope[scope] != sourceTarget)
        if (fromSource && sourceTarget != null) {
            list.remove(sourceTarget)
            list.add(0, sourceTarget)
            if (scope != null && complete) sourceTargetByScope[scope] = sourceTarget
        }
        if (scope != null && complete) {
            orderByScope[scope] = list
            writeIds("order:$scope", list)
        }

        val basis = list.take(5)
        // Previously shown ids; a stored window is only reused while its basis still matches.
        val window = when {
            scope == null -> null
            // A newly moved source agent ignores the previous window, so it is shown first.
            fromSource -> null
            else -> homeIdsByScope[scope]
                ?: readWindow(scope)?.takeIf { !complete || it.basis == basis }?.ids
        }

        val next = buildList {
            // Previously shown ids that are still present keep their slots, and the full order
            // fills the rest up to five.
            addAll(window.orEmpty().filter { byId.containsKey(it) })
            addAll(list)
        }.distinct().take(5).toMutableList()

        // Restored agent goes first, or right after a source agent leading the list.
        if (restoredId != null && byId.containsKey(restoredId) && restoredId !in next) {
            // Inserting can make six entries; the take below drops the last one.
            val anchor = if (sourceTarget == null || next.firstOrNull() != sourceTarget) 0 else 1
            next.add(anchor, restoredId)
        }
        val final = next.take(5)
        if (scope != null && complete) {
            homeIdsByScope[scope] = final
            val key = "home:$scope"
            val json = JSONObject().put("basis", JSONArray(basis)).put("ids", JSONArray(final)).toString()
            // Writes only when the JSON changed, to avoid needless preference commits.
            if (prefs.getString(key, null) != json) prefs.edit().putString(key, json).apply()
        }

        val rest = list.filter { it !in final }
        // Shown ids first, then the rest of the order, so every valid agent is returned exactly
        // once.
        return (final + rest).mapNotNull { byId[it] }
    }

    /** Moves [agentId] to the front of the query order of [scope]. */
    @Synchronized
    fun promoteQueryAgent(scope: String, agentId: String) {
        if (agentId.isBlank()) return
        val key = "query:$scope"
        val q = readIds(key)
        // Already in front: nothing to write.
        if (q.firstOrNull() == agentId) return
        // For a query order b,a,c, promoting a gives a,b,c.
        writeIds(key, listOf(agentId) + q.filter { it != agentId })
    }

    /**
     * A missing key, malformed JSON or a non-string element yields an empty list.
     */
    private fun readIds(key: String): List<String> = runCatching {
        val arr = JSONArray(prefs.getString(key, "[]"))
        (0 until arr.length()).map { arr.getString(it) }
    }.getOrElse { emptyList() }

    private fun readWindow(scope: String): Window? = runCatching {
        // This return leaves readWindow with null; parse failures also give null.
        val json = prefs.getString("home:$scope", null) ?: return null
        val o = JSONObject(json)
        Window(o.getJSONArray("basis").toStringList(), o.getJSONArray("ids").toStringList())
    }.getOrNull()

    private fun writeIds(key: String, ids: List<String>) {
        val json = JSONArray(ids).toString()
        if (prefs.getString(key, null) != json) prefs.edit().putString(key, json).apply()
    }
}
