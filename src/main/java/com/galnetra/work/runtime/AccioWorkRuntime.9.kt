package com.galnetra.work.runtime

import com.galnetra.work.aichat.bridge.RemoteControlTransport
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.remote.RemoteControlManager
import com.galnetra.work.sdk.aichat.remote.model.AppSpaceId
import com.galnetra.work.sdk.aichat.remote.model.RcConnectionToken
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import java.util.Calendar
import java.util.Objects
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import unnamed.AppSpaceManager
import unnamed.PluginIdFilter

object AccioWorkRuntime {

    interface ConnectionTokenPollResult {
        data class Success(val token: RcConnectionToken) : ConnectionTokenPollResult
        data class Failed(val reason: RemoteCommandException?) : ConnectionTokenPollResult
    }

    @Volatile
    lateinit var currentLinkType: RcLinkType
    var pairingJob: Job? = null
    var pcRecoverJob: Job? = null

    const val lastDeviceNameKey = "last_device_name"
    const val lastDevicePairedKey = "last_device_paired"
    @Volatile
    var initialized = false
    const val conversationListRawPrefix = "conversation_list_raw_"
    const val bypassSandboxPrefix = "bypass_sandbox_"

    lateinit var remoteControlManager: RemoteControlManager
    lateinit var remoteControlTransport: RemoteControlTransport
    val pcDeviceState: MutableStateFlow<RcPcDevice?>
    val agentFlows: Map<RcLinkType, MutableStateFlow<List<AgentVO>>>
    val knownAgentIds: MutableStateFlow<Set<String>>

    fun resolveVpsId(accountId: String, storageKey: String): Long? {
        val state = sessionStateFlow.value
        // The session must belong to the current account and the device must be connectable, or no
        // id is resolved.
        if (state.accountId != accountId || accountId != getCurrentAccountId() || !isDeviceConnectable()) {
            return null
        }
        val changed = AppSpaceManager.storeVpsStorageKey(accountId, state.spaceId, storageKey)
        // Only a changed storage key resets state and reinitialises the space; an unchanged key
        // goes straight to the VPS link update.
        if (changed) {
            resetState()
            AppSpaceManager.reinitializeSpace(accountId)
        }
        onLinkStateChanged(RcLinkType.VPS)
        // Read after onLinkStateChanged so the returned id reflects the updated session.
        return sessionStateFlow.value.vpsId
    }

    /**
     * Extracts the JSON array text of a list response together with its "total", if any.
     * The list may sit at the top level, in the root object or in its "data" object.
     */
    fun parseListResponse(result: Any?, scene: String?): Pair<String, Int?>? {
        val jsonStr = JSON.toJSONString(result)?.trim() ?: return null
        // A bare top-level array has no place for a total, so total is null.
        if (jsonStr.startsWith("[")) return jsonStr to null
        if (!jsonStr.startsWith("{")) {
            return null
        }
        return try {
            val root = JSON.parseObject(jsonStr)
            val dataNode = root.get("data") as? JSONObject
            val container = when {
                // The data object wins when it holds one of the array fields or a total; otherwise
                // fields are read from the root.
                dataNode != null && arrayFieldNames.any { dataNode.get(it) is JSONArray } -> dataNode
                dataNode != null && dataNode.containsKey("total") -> dataNode
                else -> root
            }
            // A total given as a numeric string is accepted; anything else leaves total null.
            val total = when (val totalValue = container.get("total")) {
                is Number -> totalValue.toInt()
                is String -> totalValue.toIntOrNull()
                else -> null
            }
            // The first field in arrayFieldNames order that serialises to an array wins, so field
            // order decides between competing lists.
            val list = arrayFieldNames.asSequence()
                .mapNotNull { container[it] }
                .map { JSON.toJSONString(it).trim() }
                .firstOrNull { it.startsWith("[") }
            if (list == null) {
                Objects.toString(container.keys)
                return null
            }
            list to total
        } catch (t: Throwable) {
            // Any parse failure is reported as no list rather than thrown.
            null
        }
    }

    fun recoverPcForSelectedSpace() {
        val pcState = pcManager.connectionState.value
        if (pcState is WsConnectionState.Connected ||
            pcState is WsConnectionState.Connecting ||
            pcState is WsConnectionState.Reconnecting
        ) {
            return
        }
        if (pcRecoverJob?.isActive == true) {
            return
        }

        val accountId = getCurrentAccountId() ?: return
        val vpsId = sessionStateFlow.value.vpsId
        // Prefers the live device, then the cached snapshot, then the last paired id; a
        // non-positive stored id counts as none.
        val targetDeviceId = pcDeviceState.value?.deviceId
            ?: cachedPcDevice.value?.deviceId
            ?: lastPairedDeviceId().takeIf { it > 0L }
            ?: return

        if (isDeviceBound(targetDeviceId.toString()) || pcManager.isWsConnected()) {
            return
        }

        pcRecoverJob = backgroundScope.launch {
        }
    }

    fun collectPluginIds(linkType: RcLinkType, agentId: String): List<String> {
        // getValue throws if agentFlows has no entry for this link type; an unknown agent yields
        // an empty list.
        val hit = agentFlows.getValue(linkType).value.find { it.id == agentId }
        Objects.toString(linkType)
        Objects.toString(hit?.pluginIds)
        Objects.toString(hit?.requiredPluginIds)
        return hit
            ?.let { agent ->
                buildSet {
                    agent.requiredPluginIds?.let { addAll(it) }
                    agent.pluginIds?.let { addAll(it) }
                }.let { PluginIdFilter.filterOutExcludedPluginIds(it.toList()) }
            }
            ?: emptyList()
    }

    fun isAgentKnown(agentId: String): Boolean {
        // Blank ids are never treated as known, even if present in the set.
        if (agentId.isBlank()) {
            return false
        }
        return agentId in knownAgentIds.value
    }

    fun isPcConnected(): Boolean {
        // && short-circuits, so the connection state is read only once initialized is true and
        // remoteControlManager has been set.
        return initialized && ::remoteControlManager.isInitialized &&
            pcManager.connectionState.value is WsConnectionState.Connected
    }

    fun ensureSpaceSelected() {
        // Throws if currentLinkType has not been assigned yet.
        if (currentLinkType == RcLinkType.VPS) {
            if (vpsManager.connectionState.value !is WsConnectionState.Connected) {
                vpsManager.connectVps("space_selection", true)
            }
        } else {
            recoverPcForSelectedSpace()
        }
    }

    val _conversationCountsFlow = MutableStateFlow<Map<String, Int>>(emptyMap())
    val conversationCountsFlow: StateFlow<Map<String, Int>> = _conversationCountsFlow

    fun observeConversationCounts(): StateFlow<Map<String, Int>> {
        return conversationCountsFlow
    }

    fun refreshConversationCounts(): Job {
        return refreshMessageCounts(null, _conversationCountsFlow)
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the others; Main.immediate runs at
     * once when already on the main thread.
     */
    val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val linkJobs = mutableMapOf<RcLinkType, Job>()
    val cachedPcDevice: MutableStateFlow<LastDeviceSnapshot?>

    data class LastDeviceSnapshot(
        val deviceId: Long,
        val deviceName: String,
        val packageRegion: String
    )

    data class HomeListLoadState(
        val agentListKnown: Boolean = false,
        val conversationListKnown: Boolean = false,
        val agentListLoading: Boolean = false,
        val conversationListLoading: Boolean = false
    )

    data class AgentsPaging(
        val loadedCount: Int = 0,
        val total: Int = -1,
        val isLoadingMore: Boolean = false,
        val hasMore: Boolean = false
    )

    data class AppSpaceSwitchResult(
        val target: AppSpaceId,
        val vpsFailure: Throwable?,
        val pcDisconnected: Boolean,
        val vpsWasSelected: Boolean
    )

    /** Whether the given time lies seven or more calendar days before today; non-positive counts as old. */
    fun isOlderThanWeek(timestampMillis: Long): Boolean {
        // Both times are cut to local midnight, so only calendar days count: any time on the day
        // seven days before today yields 7 and returns true, whatever the hour.
        if (timestampMillis <= 0L) return true

        val calendar7 = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val calendarDate = Calendar.getInstance().apply {
            this.timeInMillis = timestampMillis
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        val diffDays = ((calendar7.timeInMillis - calendarDate.timeInMillis) /
            86400000L).toInt()

        return diffDays >= 7
    }

    val arrayFieldNames: List<String>

}
