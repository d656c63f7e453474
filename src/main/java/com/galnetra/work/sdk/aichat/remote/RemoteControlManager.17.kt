package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.command.RcPairingService
import com.galnetra.work.sdk.aichat.remote.command.VpsSessionService
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.sdk.aichat.remote.model.VpsPrepareSession
import com.galnetra.work.sdk.aichat.remote.model.VpsReadyTrace
import com.galnetra.work.sdk.aichat.remote.model.VpsRecoveryState
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.websocket.WsClient
import com.galnetra.work.sdk.aichat.ws.seq.SeqGate
import com.galnetra.work.sdk.aichat.ws.seq.SeqWindowRegistry
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import unnamed.AgentCatalogChangedPayload
import unnamed.ConversationStore
import unnamed.DplLogger
import unnamed.MatchingContext
import unnamed.RequestState
import unnamed.VpsFailureStagePolicy
import unnamed.WsFrameDispatcher

class RemoteControlManager(
    private val linkType: RcLinkType,
    private val logTag: String,
    private val chatFlowTag: String,
    private val wsClient: WsClient,
    private val requestCounter: AtomicLong,
    private val pairingService: RcPairingService,
    private val vpsSessionService: VpsSessionService,
    private val eventHub: WsFrameDispatcher,
    private val seqWindowRegistry: SeqWindowRegistry,
    private val conversationStore: ConversationStore,
    private val seqGate: SeqGate,
    private val scope: CoroutineScope
) {
    // Incremented every time a VPS prepare session is applied.
    private var vpsSessionEpoch: Long = 0L
    private var vpsDeviceId: Long? = null
    private var sessionId: String? = null
    @Volatile
    private var vpsImageId: String? = null
    @Volatile
    private var spaceSnapshot: RemoteSpaceSnapshot? = null
    private var onDeviceUnpaired: (() -> Unit)? = null
    private var secondaryListener: (() -> Unit)? = null
    private var onSpaceSnapshot: ((RemoteSpaceSnapshot) -> Unit)? = null
    private var targetDeviceId: String? = null
    private val readyTrace = AtomicReference<VpsReadyTrace?>(null)
    private val recoveryState = MutableStateFlow(VpsRecoveryState())
    private var vpsVersion: String = ""
    private var channelId: String = ""
    private var prepareId: String = ""

    suspend fun getModelList(): Result<RemoteCommandResponse> = sendCommand("model.list")

    suspend fun runAutomation(automationId: String): Result<RemoteCommandResponse> {
        val params = mapOf("automationId" to automationId)
        return sendCommand("automation.run", params)
    }

    suspend fun sourcingSearchPage(
        scenario: String,
        query: String,
        page: Int,
        pageSize: Int,
        includeItems: List<Any>? = null,
        excludeItems: List<Any>? = null,
        queryLanguage: String? = null,
        referenceImage: String? = null,
        productId: String? = null,
        dataSource: String? = null
    ): Result<RemoteCommandResponse> {
        // Optional string params are left out when null or blank. The item lists are included
        // whenever they are non-null, even when empty.
        val params = buildMap<String, Any> {
            put("scenario", scenario)
            put("query", query)
            put("page", page)
            put("pageSize", pageSize)
            if (includeItems != null) {
                put("includeItems", includeItems)
            }
            if (excludeItems != null) {
                put("excludeItems", excludeItems)
            }
            if (!queryLanguage.isNullOrBlank()) {
                put("queryLanguage", queryLanguage)
            }
            if (!referenceImage.isNullOrBlank()) {
                put("referenceImage", referenceImage)
            }
            if (!productId.isNullOrBlank()) {
                put("productId", productId)
            }
            if (!dataSource.isNullOrBlank()) {
                put("dataSource", dataSource)
            }
        }
        // 30_000L gives this command a 30 s timeout.
        return sendCommand("sourcing.search_page", params, timeout = 30_000L)
    }

    suspend fun sourcingFindSimilar(
        productId: String,
        query: String,
        dataSource: String?,
        referenceImage: String?
    ): Result<RemoteCommandResponse> {
        val params = buildMap<String, Any> {
            // Similar-product search always uses the "product" scenario.
            put("scenario", "product")
            put("productId", productId)
            put("query", query)
            if (!dataSource.isNullOrBlank()) {
                put("dataSource", dataSource)
            }
            if (!referenceImage.isNullOrBlank()) {
                put("referenceImage", referenceImage)
            }
        }
        return sendCommand("sourcing.find_similar", params, timeout = 30_000L)
    }

    fun applyDeviceStates(states: List<RequestState>) {
        val active = states.filter { it.isActive }.map { it.requestId }
        val inactive = states.filter { !it.isActive }.map { it.requestId }
        // Active requests are released from gap holding and get at least seq 1 observed.
        active.forEach { requestId ->
            conversationStore.markActive(requestId)
            // The request is released from the seq gate before its window is raised.
            seqGate.forgetRequest(requestId)
            val window = seqWindowRegistry.getOrCreate(requestId)
            window.update(
                observedHighSeq = maxOf(window.observedHighSeq, 1),
                activeMinSeq = window.activeMinSeq
            )
        }
        // Active requests are settled with both gapRecovery and pendingPull, and only when at
        // least one exists.
        if (active.isNotEmpty()) {
            gapRecovery.settleRequests(active)
            pendingPull.settleRequests(active)
        }
        inactive.forEach { requestId -> conversationStore.markInactive(requestId) }
        // Inactive requests without any observed seq are handed to gap recovery.
        inactive
            .filter { requestId -> seqWindowRegistry.find(requestId)?.observedHighSeq ?: 0 == 0 }
            .takeIf { it.isNotEmpty() }
            ?.let { gapRecovery.settleRequests(it) }
    }

    fun getEventListener(): ((WsFrameDispatcher.FieldCompletionFailure) -> Unit)? = eventHub.fieldCompletionFailureListener

    fun selectDevice(devices: List<RcPcDevice>) {
        // A blank targetDeviceId is ignored, and the tracking device id from wsClient is used
        // instead.
        val targetId = targetDeviceId?.takeIf { it.isNotBlank() }
            ?: wsClient.getTrackingDeviceId()?.takeIf { it.isNotBlank() }
        // The business targetDeviceId has priority; without one, the only online paired device
        // is picked, falling back to the first device.
        val selected = if (targetId != null) {
            // With a target id set but no matching device, nothing is selected, and there is no
            // fallback to the first device.
            devices.find { it.deviceId.toString() == targetId }
        } else {
            // Zero or several online paired devices fall back to the first device, even an offline
            // one. An empty list selects nothing.
            devices.filter { it.online && it.paired }.takeIf { it.size == 1 }?.first()
                ?: devices.firstOrNull()
        }
        selected?.let(::applyDeviceVersion)
    }

    /**
     * VPS links report the VPS version, and other link types report channelId.
     */
    fun getCurrentVersion(): String = if (linkType == RcLinkType.VPS) vpsVersion else channelId

    fun getWsMessageHandler(): ((AgentCatalogChangedPayload) -> Unit)? = wsClient.getEventListener()

    suspend fun revokeTrustPair(pairId: Long): Result<Unit> = pairingService.revokeTrustPair(pairId)

    fun applyDeviceVersion(device: RcPcDevice) {
        updatePcVersion(device.pcVersion, allowClear = true)
    }

    /**
     * Only the caller whose compareAndSet succeeds cancels the cycle and logs. If the trace was
     * already finished or replaced, this returns false and does nothing.
     */
    fun finishReadyTrace(expected: VpsReadyTrace, reason: String): Boolean {
        if (!readyTrace.compareAndSet(expected, null)) {
            return false
        }
        cancelCycle(expected.connectionCycleId)
        logReadyTrace(expected, reason)
        return true
    }

    fun getSecondaryListener(): (() -> Unit)? = secondaryListener

    fun reportVpsReadyFailure(
        failureStage: String,
        errorCode: String,
        errorMsg: String?,
        matchingContext: MatchingContext?,
        matchingConnectionCycleId: String?,
        matchingPrepareRequestId: String?,
        rememberForRecovery: Boolean
    ) {
        val result = takeMatchingTrace(matchingConnectionCycleId, matchingPrepareRequestId)
        val trace = result.trace
        if (trace == null) {
            // A ws_connect failure with no active trace is not reported.
            if (result.dropReason == "no_active_trace" && failureStage == "ws_connect") {
                return
            }
            // Drop reasons other than the ws_connect case above are still reported, with both the
            // expected and the actual cycle and prepare ids.
            RcFlowReporter.reportDroppedFailure(
                linkType,
                logTag,
                result.dropReason,
                failureStage,
                errorCode,
                errorMsg,
                matchingConnectionCycleId,
                matchingPrepareRequestId,
                result.actualConnectionCycleId,
                result.actualPrepareRequestId,
                sessionId
            )
            return
        }
        cancelCycle(trace.connectionCycleId)
        // A failure is remembered only when the caller asks for it and its stage is recoverable.
        // It is recorded before the report and recovered after it.
        val remember = rememberForRecovery && VpsFailureStagePolicy.isRecoverable(failureStage)
        if (remember) {
            recordVpsFailure(trace, errorCode, failureStage)
        }
        RcFlowReporter.reportReadyFailure(
            linkType,
            trace,
            failureStage,
            errorCode,
            errorMsg,
            vpsDeviceId?.toString(),
            recoveryState.value.warmingCycle
        )
        if (remember) {
            onVpsReadyRecovered("terminal_landed")
        }
    }

    fun getOnDeviceUnpaired(): (() -> Unit)? = onDeviceUnpaired

    /**
     * Returns at once. The block runs later on scope, and the caller does not wait for it.
     */
    fun runOnSeqGateThread(block: () -> Unit) {
        scope.launch {
            block()
        }
    }

    @Synchronized
    fun applyVpsSession(session: VpsPrepareSession, allowRecoveryOnOffline: Boolean) {
        vpsSessionEpoch += 1L
        val previousSessionId = sessionId
        val sessionChanged = previousSessionId != null && previousSessionId != session.sessionId
        vpsDeviceId = session.vpsDeviceId
        sessionId = session.sessionId
        // An image id that is blank after trimming is stored as null.
        vpsImageId = session.imageId?.trim()?.takeIf { it.isNotEmpty() }
        setVpsVersion(session.vpsVersion)
        prepareId = session.prepareId
        if (sessionChanged) {
            // The flush is launched on scope, so it can run after this method has already
            // returned.
            runOnSeqGateThread { flushSeqGate() }
        }
        applyPrepareSession(session)
        // This must run before setTargetDeviceId below, which reads the targetDeviceId field this
        // call updates.
        updateTargetDeviceId(session.vpsDeviceId.toString())
        wsClient.setTargetDeviceId(targetDeviceId)
        wsClient.setSessionId(session.sessionId)
        DplLogger.log(
            chatFlowTag,
            "[RC_FLOW][Manager] apply_vps_session targetDeviceId=${targetDeviceId ?: ""}" +
                " sessionId=${sessionId ?: ""}" +
                " vpsVersion=${if (vpsVersion.isEmpty()) "none" else vpsVersion}" +
                " sandboxStatus=${session.sandboxStatus}" +
                " allowRecoveryOnOffline=$allowRecoveryOnOffline"
        )
        // An unrecognized sandbox status is not reported, but keep-alive still starts.
        val status = VpsSandboxStatus.fromValue(session.sandboxStatus)
        if (status != null) {
            reportVpsStatus(status, "prepare_response", allowRecoveryOnOffline)
        }
        startVpsKeepAlive()
    }

    companion object

    /**
     * Either a device and session pair, or the reason the step was skipped together with its
     * error.
     */
    sealed class Outcome {
        class DeviceSession(
            val deviceId: Long,
            val sessionId: String
        ) : Outcome()

        class Skipped(
            val skipReason: String,
            val error: RemoteCommandException
        ) : Outcome()
    }
}
