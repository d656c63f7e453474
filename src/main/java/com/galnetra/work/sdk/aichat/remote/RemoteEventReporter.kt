/*
 * Turns remote-connection and chat lifecycle moments into tracking calls on UtTrackManager, either
 * as custom, click or exposure events carrying string maps, or as global params such as linkType,
 * VPS state, source and imageId that ride along on later events. For the VPS link, the vps_ready,
 * prepare, ws and reconnect reports also drive connectionProbe through one connectionCycleId:
 * reportVpsReady starts the cycle, intermediate and terminal reports update it, and only the
 * success report finishes it. Failure and timeout reports attach an environment comparison between
 * a snapshot taken at attempt start and one taken at report time. Error messages pass through
 * redactSensitive before leaving. VPS global params are written only after applyLinkTypeDetails
 * has set VPS, and stateLock keeps that switch and those writes in one step.
 */
package com.galnetra.work.sdk.aichat.remote

import android.alibaba.support.analytics.UTPageTrackInfo
import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.VpsReadyTerminalSnapshot
import com.galnetra.work.sdk.aichat.remote.model.VpsReadyTrace
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.telemetry.WorkTelemetry
import com.alibaba.android.sourcingbase.SourcingBase
import unnamed.DplLogger
import unnamed.ImageRequestCache
import unnamed.MapUtils
import unnamed.LogTextUtils
import unnamed.UtTrackManager

/**
 * A single shared instance; its mutable state is currentLinkType, the stateLock-guarded global
 * params, imageCache and connectionProbe, and all of it is process-wide, so every caller sees the
 * same values.
 */
object RemoteEventReporter {

    // ── Global param keys ──────────────────────────────────────────────

    const val LINK_TYPE_KEY = "linkType"
    /**
     * The VPS-only global keys below are written solely by applyLinkTypeDetails and
     * applyVpsStateDetails, and only while the link type is VPS. SESSION_ID_KEY and
     * SANDBOX_STATUS_KEY are also reused as per-event keys in reportSandboxStatus.
     */
    const val SANDBOX_STATUS_KEY = "sandboxStatus"
    const val SESSION_ID_KEY = "sessionId"
    const val PREPARE_ID_KEY = "prepareId"
    const val VPS_VERSION_KEY = "vpsVersion"

    // ── Canonical env enums ─────────────────────────────────────────────

    const val NET_TYPE_KEY = "netType"
    /**
     * buildEnvParams uses NET_TYPE_KEY and NET_VALIDATED_KEY, but buildEnvMap writes "envDegraded"
     * and "envDegradedReason" as literals, so editing ENV_DEGRADED_KEY or ENV_DEGRADED_REASON_KEY
     * does not change the keys actually sent.
     */
    const val NET_VALIDATED_KEY = "netValidated"
    const val ENV_DEGRADED_KEY = "envDegraded"
    const val ENV_DEGRADED_REASON_KEY = "envDegradedReason"
    /**
     * UNKNOWN_VALUE is the netType when no ConnectivityManager can be obtained; NONE_VALUE is the
     * netType when a manager exists but there are no capabilities for the active network.
     */
    const val UNKNOWN_VALUE = "unknown"
    const val NONE_VALUE = "none"

    /**
     * getAppStateName returns only these three values, and RcEnvSnapshot.isDegraded treats only
     * BACKGROUND_STATE as degraded, so an "unknown" app state never marks a snapshot degraded.
     */
    const val UNKNOWN_STATE = "unknown"
    const val BACKGROUND_STATE = "background"
    const val FOREGROUND_STATE = "foreground"

    /**
     * The event maps below write the literal "rcLinkType" instead of this constant, always with
     * the enum name as the value.
     */
    const val RC_LINK_TYPE_KEY = "rcLinkType"
    const val TRIGGER_RECONNECT = "reconnect"
    const val TRIGGER_CONNECT_IF_NEEDED = "connect_if_needed"

    /** 当前 linkType。 */
    var currentLinkType: RcLinkType? = null
        private set

    /** 切换链路时同步全局 linkType 等参数。 */
    fun applyLinkType(
        linkType: RcLinkType,
        sandboxStatus: String? = null,
        sessionId: String? = null,
    ) {
        // Passing null for prepareId and vpsVersion does not clear those global params; they keep
        // whatever value they last had, because applyLinkTypeDetails only adds keys and never
        // removes any.
        applyLinkTypeDetails(
            linkType = linkType,
            sandboxStatus = sandboxStatus,
            sessionId = sessionId,
            prepareId = null,
            vpsVersion = null,
        )
    }

    fun resetTrackerState() {
        // Only the page track info is cleared; global params such as linkType, sessionId, source
        // or imageId stay in place.
        UtTrackManager.instance.clearPageTrackInfo()
    }

    fun resetConnectionProbe() {
        // These three forward straight to connectionProbe with no link-type check, while the
        // report methods touch the probe only for RcLinkType.VPS.
        connectionProbe.reset()
    }

    fun pauseConnectionProbe() {
        connectionProbe.pause()
    }

    fun resumeConnectionProbe() {
        connectionProbe.resume()
    }

    /** 初始化 source 为 ACCIO_MOBILE */
    fun setSourceTag() {
        // Nothing in this object removes the source param, so calling this again only rewrites the
        // same value.
        UtTrackManager.instance.addGlobalParam("source", "ACCIO_MOBILE")
    }

    fun applyLinkTypeDetails(
        linkType: RcLinkType,
        sandboxStatus: String?,
        sessionId: String?,
        prepareId: String?,
        vpsVersion: String?,
    ) {
        // Holding stateLock makes the currentLinkType write and the global-param writes one step.
        // A concurrent applyVpsStateDetails therefore cannot write VPS params after a switch away
        // from VPS has begun, and cannot see the new type while its params are half written.
        synchronized(stateLock) {
            currentLinkType = linkType
            val tm = UtTrackManager.instance
            // linkType is published on every call, whatever the type.
            tm.addGlobalParam(LINK_TYPE_KEY, linkType.name)
            // For non-VPS links the VPS keys are neither written nor removed, so values from an
            // earlier VPS session stay among the global params. Null or blank arguments also keep
            // earlier values; for example, applyLinkTypeDetails(VPS, "active", "", null, null)
            // updates sandboxStatus only.
            if (linkType == RcLinkType.VPS) {
                sandboxStatus?.takeIf { it.isNotBlank() }?.let { tm.addGlobalParam(SANDBOX_STATUS_KEY, it) }
                sessionId?.takeIf { it.isNotBlank() }?.let { tm.addGlobalParam(SESSION_ID_KEY, it) }
                prepareId?.takeIf { it.isNotBlank() }?.let { tm.addGlobalParam(PREPARE_ID_KEY, it) }
                vpsVersion?.takeIf { it.isNotBlank() }?.let { tm.addGlobalParam(VPS_VERSION_KEY, it) }
            }
        }
    }

    fun applyVpsStateDetails(
        sandboxStatus: String?,
        sessionId: String?,
        prepareId: String?,
        vpsVersion: String?,
    ): Unit? = synchronized(stateLock) {
        // Returns without writing unless the last applyLinkTypeDetails call set VPS.
        // currentLinkType starts as null, so every call is a no-op until a link type has been
        // applied. The check runs under the same lock as the link switch.
        if (currentLinkType != RcLinkType.VPS) return@synchronized
        // Each field is written on its own; null or blank means keep the current global value,
        // never clear it.
        sandboxStatus?.takeIf { it.isNotBlank() }?.let {
            UtTrackManager.instance.addGlobalParam(SANDBOX_STATUS_KEY, it)
        }
        sessionId?.takeIf { it.isNotBlank() }?.let {
            UtTrackManager.instance.addGlobalParam(SESSION_ID_KEY, it)
        }
        prepareId?.takeIf { it.isNotBlank() }?.let {
            UtTrackManager.instance.addGlobalParam(PREPARE_ID_KEY, it)
        }
        vpsVersion?.takeIf { it.isNotBlank() }?.let {
            UtTrackManager.instance.addGlobalParam(VPS_VERSION_KEY, it)
        }
    }

    // ── Lifecycle signals ──────────────────────────────────────────────

    fun trackPageView(pageId: String) {
        // Replaces the current page track info; resetTrackerState and clear remove it again.
        UtTrackManager.instance.setPageTrackInfo(UTPageTrackInfo(pageId))
    }

    fun trackUiEvent(eventName: String, params: Map<String, String>? = null) {
        // toMutableMap gives UtTrackManager a new copy, so the caller's map, including the
        // immutable copies built by the report methods, is never handed on directly; a null params
        // stays null.
        UtTrackManager.instance.trackClick(eventName, params?.toMutableMap())
    }

    fun trackExposureEvent(eventName: String, params: Map<String, String>? = null) {
        // The exposure counterpart of trackUiEvent, with the same copying and null handling.
        // vps_ready, vps_ready_succ, prepare_session_succ, ws_connect_succ, receive_content and
        // both render-complete events go through here; reconnect_succ and the other outcomes use
        // trackRemoteEvent.
        UtTrackManager.instance.trackExposure(eventName, params?.toMutableMap())
    }

    /** The thought-process sheet of a reply was opened, with how many process items it lists. */
    fun reportThoughtProcessOpened(requestId: String, messageId: String, conversationId: String, thoughtCount: Int) {
        trackUiEvent(
            ":::accio_message.thought_process_open",
            mapOf(
                "requestId" to requestId,
                "messageId" to messageId,
                "conversationId" to conversationId,
                "thoughtCount" to thoughtCount.toString(),
            ),
        )
    }

    /** The VPS sandbox status changed: the global VPS params follow it and one tech event records it. */
    fun reportSandboxStatus(sandboxStatus: String, sandboxId: String?, instanceId: String?, sessionId: String?) {
        // The global VPS params change only when the link type is VPS, because
        // applyVpsStateDetails checks it, but the tech event below is sent in every case; null ids
        // are left out of its map.
        applyVpsSandboxState(sandboxStatus, sessionId)
        trackTechEvent(
            "vps_sandbox_status",
            buildMap {
                put(SANDBOX_STATUS_KEY, sandboxStatus)
                sandboxId?.let { put("sandboxId", it) }
                instanceId?.let { put("instanceId", it) }
                sessionId?.let { put(SESSION_ID_KEY, it) }
            },
        )
    }

    /** The account changed: page tracking and the connection probe start over. */
    fun clear() {
        // Page info is cleared before the probe is reset; link type, VPS, source and image global
        // params are not touched here.
        resetTrackerState()
        resetConnectionProbe()
    }

    fun trackTechEvent(eventName: String, params: Map<String, String>) {
        // Prepends the tech-event namespace to the short name and sends the result as a custom
        // event through trackRemoteEvent.
        trackRemoteEvent(":::accio_tech.$eventName", params)
    }

    // ── RC (交互闭环) ──────────────────────────────────────────────────

    fun reportVpsReady(
        linkType: RcLinkType,
        trigger: String,
        connectionCycleId: String,
        accountReady: Boolean,
    ) {
        // Sent as an exposure event rather than a custom one. appState is read here and read again
        // below for the probe, as two separate calls.
        trackExposureEvent(":::accio_mobile.vps_ready", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            put("trigger", trigger)
            put("connectionCycleId", connectionCycleId)
            put("accountReady", accountReady.toString())
            put("appState", getAppStateName())
        }))
        // Starts the probe cycle under connectionCycleId and passes whether the process counts as
        // foreground at this moment; later VPS reports refer back to the same id through
        // updateCycle and finishCycle.
        if (linkType == RcLinkType.VPS) {
            connectionProbe.startCycle(connectionCycleId, getAppStateName() == FOREGROUND_STATE)
        }
    }

    fun reportPrepareSession(
        linkType: RcLinkType,
        srcTag: String? = null,
        connectionCycleId: String? = null,
        prepareRequestId: String? = null,
        trigger: String? = null,
        accountReady: Boolean? = null,
        nextAction: String? = null,
    ) {
        // The environment is captured now and sent as netType, netValidated and appState through
        // buildEnvParams; unlike the fail and timeout events, there is no comparison of start
        // against now here.
        val env = captureEnvSnapshot()
        trackRemoteEvent(":::accio_mobile.prepare_session", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            srcTag?.let { put("srcTag", it) }
            connectionCycleId?.let { put("connectionCycleId", it) }
            prepareRequestId?.let { put("prepareRequestId", it) }
            trigger?.let { put("trigger", it) }
            accountReady?.let { put("accountReady", it.toString()) }
            nextAction?.let { put("nextAction", it) }
            putAll(buildEnvParams(env))
        }))
        // connectionCycleId may be null here and is passed through unchanged, together with the
        // stage prepare_session.
        if (linkType == RcLinkType.VPS) {
            connectionProbe.updateCycle(
                connectionCycleId = connectionCycleId,
                stage = "prepare_session",
            )
        }
    }

    fun reportVpsReadyCancel(
        linkType: RcLinkType,
        deviceId: String?,
        sessionId: String?,
        sandboxStatus: String?,
        costTime: Long,
        prepareAttempt: Int,
        trigger: String,
        reason: String,
        connectionCycleId: String,
        prepareRequestId: String?,
        lastKnownStage: String,
    ) {
        // Blank identifiers are dropped, but costTime, prepareAttempt, trigger, reason,
        // connectionCycleId and lastKnownStage are always sent; prepareRequestId is dropped only
        // when null.
        trackRemoteEvent(":::accio_mobile.vps_ready_cancel", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            deviceId?.takeIf { it.isNotBlank() }?.let { put("deviceId", it) }
            // The same id goes out under both sessionId and vpsSessionId, as in the other
            // vps_ready, prepare and ws events.
            sessionId?.takeIf { it.isNotBlank() }?.let {
                put("sessionId", it)
                put("vpsSessionId", it)
            }
            sandboxStatus?.takeIf { it.isNotBlank() }?.let { put("sandboxStatus", it) }
            put("costTime", costTime.toString())
            put("prepareAttempt", prepareAttempt.toString())
            put("trigger", trigger)
            put("reason", reason)
            // reason is sent a second time as cancelReason, so both keys always hold the same
            // text.
            put("cancelReason", reason)
            // Only the exact reason "user_retry_replaced" is classed as superseded; any other
            // reason, including an empty one, becomes cancelled.
            put("terminalType", if (reason == "user_retry_replaced") "superseded" else "cancelled")
            put("connectionCycleId", connectionCycleId)
            prepareRequestId?.let { put("prepareRequestId", it) }
            put("lastKnownStage", lastKnownStage)
        }))
        // The probe receives terminal_cancel with the last sandbox status; a cancel does not call
        // finishCycle, so only a success report finishes a cycle.
        if (linkType == RcLinkType.VPS) {
            connectionProbe.updateCycle(
                connectionCycleId = connectionCycleId,
                stage = "terminal_cancel",
                sandboxStatus = sandboxStatus,
            )
        }
    }

    fun reportVpsReadyCancelFromTrace(
        linkType: RcLinkType,
        trace: VpsReadyTrace,
        reason: String,
        fallbackDeviceId: String?,
    ) {
        // Every field comes from the trace, except the reason and a device id to use when the
        // trace has none. costTime is the time since trace start, clamped at zero, and
        // lastKnownStage comes from resolveReadyStage at this moment.
        reportVpsReadyCancel(
            linkType = linkType,
            deviceId = resolveDeviceId(trace, fallbackDeviceId),
            sessionId = trace.sessionId,
            sandboxStatus = trace.sandboxStatus,
            costTime = elapsedSince(trace.startedAtElapsedMs),
            prepareAttempt = trace.prepareAttempt,
            trigger = trace.trigger,
            reason = reason,
            connectionCycleId = trace.connectionCycleId,
            prepareRequestId = trace.prepareRequestId,
            lastKnownStage = resolveReadyStage(trace),
        )
    }

    fun reportVpsReadyFail(
        linkType: RcLinkType,
        deviceId: String?,
        sessionId: String?,
        sandboxStatus: String?,
        costTime: Long,
        prepareAttempt: Int,
        warmingCycle: Int,
        initialSandboxStatus: String?,
        trigger: String,
        failureStage: String,
        errorCode: String?,
        errorMsg: String?,
        connectionCycleId: String,
        prepareRequestId: String?,
        envAtStart: RcEnvSnapshot? = null,
    ) {
        // Uses the same identifier filtering as the cancel event, plus warmingCycle,
        // initialSandboxStatus and the failure details; there is no terminalType key on this
        // event.
        trackRemoteEvent(":::accio_mobile.vps_ready_fail", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            deviceId?.takeIf { it.isNotBlank() }?.let { put("deviceId", it) }
            sessionId?.takeIf { it.isNotBlank() }?.let {
                put("sessionId", it)
                put("vpsSessionId", it)
            }
            sandboxStatus?.takeIf { it.isNotBlank() }?.let { put("sandboxStatus", it) }
            put("costTime", costTime.toString())
            put("prepareAttempt", prepareAttempt.toString())
            put("warmingCycle", warmingCycle.toString())
            initialSandboxStatus?.takeIf { it.isNotBlank() }?.let { put("initialSandboxStatus", it) }
            put("trigger", trigger)
            put("failureStage", failureStage)
            errorCode?.takeIf { it.isNotBlank() }?.let { put("errorCode", it) }
            // errorMsg goes through redactSensitive before it leaves; errorCode is sent as given
            // when it is not blank.
            errorMsg?.takeIf { it.isNotBlank() }?.let { put("errorMsg", redactSensitive(it)) }
            put("connectionCycleId", connectionCycleId)
            prepareRequestId?.let { put("prepareRequestId", it) }
            // buildEnvFields compares envAtStart with a snapshot taken now. With no envAtStart,
            // the current snapshot is used for both ends and appStateAtStart becomes "unknown".
            putAll(buildEnvFields(envAtStart))
        }))
        // The probe gets terminal_fail with the last sandbox status; the cycle is not finished
        // here.
        if (linkType == RcLinkType.VPS) {
            connectionProbe.updateCycle(
                connectionCycleId = connectionCycleId,
                stage = "terminal_fail",
                sandboxStatus = sandboxStatus,
            )
        }
    }

    fun reportVpsReadyFailFromTrace(
        linkType: RcLinkType,
        trace: VpsReadyTrace,
        failureStage: String,
        errorCode: String,
        errorMsg: String,
        fallbackDeviceId: String?,
        recoveryWarmingCycle: Int,
    ) {
        // warmingCycle takes the larger of the trace count and recoveryWarmingCycle; for example,
        // a trace value of 1 with a recovery value of 3 reports 3. costTime is measured from trace
        // start and clamped at zero.
        reportVpsReadyFail(
            linkType = linkType,
            deviceId = resolveDeviceId(trace, fallbackDeviceId),
            sessionId = trace.sessionId,
            sandboxStatus = trace.sandboxStatus,
            costTime = elapsedSince(trace.startedAtElapsedMs),
            prepareAttempt = trace.prepareAttempt,
            warmingCycle = maxOf(trace.warmingCycle, recoveryWarmingCycle),
            initialSandboxStatus = trace.initialSandboxStatus,
            trigger = trace.trigger,
            failureStage = failureStage,
            errorCode = errorCode,
            errorMsg = errorMsg,
            connectionCycleId = trace.connectionCycleId,
            prepareRequestId = trace.prepareRequestId,
            envAtStart = trace.envAtStart,
        )
    }

    fun reportVpsReadyTimeout(
        linkType: RcLinkType,
        deviceId: String?,
        sessionId: String?,
        sandboxStatus: String?,
        costTime: Long,
        timeoutThreshold: Long,
        prepareAttempt: Int,
        warmingCycle: Int,
        initialSandboxStatus: String?,
        trigger: String,
        timeoutStage: String,
        connectionCycleId: String,
        prepareRequestId: String?,
        envAtStart: RcEnvSnapshot? = null,
    ) {
        // timeoutThreshold is sent next to costTime, so both the limit and the elapsed time
        // appear; terminalType is always "timeout" for this event.
        trackRemoteEvent(":::accio_mobile.vps_ready_timeout", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            deviceId?.takeIf { it.isNotBlank() }?.let { put("deviceId", it) }
            sessionId?.takeIf { it.isNotBlank() }?.let {
                put("sessionId", it)
                put("vpsSessionId", it)
            }
            sandboxStatus?.takeIf { it.isNotBlank() }?.let { put("sandboxStatus", it) }
            put("costTime", costTime.toString())
            put("timeoutThreshold", timeoutThreshold.toString())
            put("prepareAttempt", prepareAttempt.toString())
            put("warmingCycle", warmingCycle.toString())
            initialSandboxStatus?.takeIf { it.isNotBlank() }?.let { put("initialSandboxStatus", it) }
            put("trigger", trigger)
            put("timeoutStage", timeoutStage)
            put("terminalType", "timeout")
            put("connectionCycleId", connectionCycleId)
            prepareRequestId?.let { put("prepareRequestId", it) }
            putAll(buildEnvFields(envAtStart))
        }))
        // The probe gets ready_timeout with the last sandbox status; as with fail and cancel, the
        // cycle stays open.
        if (linkType == RcLinkType.VPS) {
            connectionProbe.updateCycle(
                connectionCycleId = connectionCycleId,
                stage = "ready_timeout",
                sandboxStatus = sandboxStatus,
            )
        }
    }

    fun reportVpsReadyTimeoutFromTrace(
        linkType: RcLinkType,
        trace: VpsReadyTrace,
        timeoutThreshold: Long,
        timeoutStage: String,
        fallbackDeviceId: String?,
        recoveryWarmingCycle: Int,
    ) {
        // Mirrors the fail wrapper: cost comes from trace start and warmingCycle is the larger of
        // the two counts, while the threshold and stage come from the caller.
        reportVpsReadyTimeout(
            linkType = linkType,
            deviceId = resolveDeviceId(trace, fallbackDeviceId),
            sessionId = trace.sessionId,
            sandboxStatus = trace.sandboxStatus,
            costTime = elapsedSince(trace.startedAtElapsedMs),
            timeoutThreshold = timeoutThreshold,
            prepareAttempt = trace.prepareAttempt,
            warmingCycle = maxOf(trace.warmingCycle, recoveryWarmingCycle),
            initialSandboxStatus = trace.initialSandboxStatus,
            trigger = trace.trigger,
            timeoutStage = timeoutStage,
            connectionCycleId = trace.connectionCycleId,
            prepareRequestId = trace.prepareRequestId,
            envAtStart = trace.envAtStart,
        )
    }

    fun reportVpsReadyRecovered(
        linkType: RcLinkType,
        terminal: VpsReadyTerminalSnapshot,
        readySource: String,
        activeSource: String,
        fallbackDeviceId: String?,
    ) {
        // A recovered ready reuses the success event. costTime is measured from trace start and
        // sinceTerminalTime from the terminal moment, both clamped at zero; for example, start
        // 10000 ms, terminal 25000 ms and now 40000 ms give costTime 30000 and sinceTerminalTime
        // 15000.
        val trace = terminal.trace
        // Goes to the private detail variant with isRecovered true, so the terminal fields are
        // added and, for VPS, the probe cycle is finished.
        reportVpsReadySuccessDetail(
            linkType = linkType,
            deviceId = resolveDeviceId(trace, fallbackDeviceId),
            sessionId = trace.sessionId,
            costTime = (SystemClock.elapsedRealtime() - trace.startedAtElapsedMs).coerceAtLeast(0L),
            prepareAttempt = trace.prepareAttempt,
            warmingCycle = trace.warmingCycle,
            initialSandboxStatus = trace.initialSandboxStatus,
            activeSource = activeSource,
            readySource = readySource,
            trigger = trace.trigger,
            connectionCycleId = trace.connectionCycleId,
            prepareRequestId = trace.prepareRequestId,
            isRecovered = true,
            terminalType = terminal.terminalType,
            terminalReason = terminal.reason,
            terminalStage = terminal.stage,
            sinceTerminalTime = (SystemClock.elapsedRealtime() - terminal.terminalAtElapsedMs).coerceAtLeast(0L),
        )
    }

    fun reportVpsReadySuccessFromTrace(
        linkType: RcLinkType,
        trace: VpsReadyTrace,
        readySource: String,
        activeSource: String,
        fallbackDeviceId: String?,
    ) {
        // A plain success with no recovered or terminal fields; isRecovered keeps its default of
        // false.
        reportVpsReadySuccessBasic(
            linkType = linkType,
            deviceId = resolveDeviceId(trace, fallbackDeviceId),
            sessionId = trace.sessionId,
            costTime = elapsedSince(trace.startedAtElapsedMs),
            prepareAttempt = trace.prepareAttempt,
            warmingCycle = trace.warmingCycle,
            initialSandboxStatus = trace.initialSandboxStatus,
            activeSource = activeSource,
            readySource = readySource,
            trigger = trace.trigger,
            connectionCycleId = trace.connectionCycleId,
            prepareRequestId = trace.prepareRequestId,
        )
    }

    fun reportVpsReadyDropped(
        linkType: RcLinkType,
        logTag: String,
        dropReason: String,
        failureStage: String,
        errorCode: String,
        errorMsg: String,
        expectedConnectionCycleId: String?,
        expectedPrepareRequestId: String?,
        actualConnectionCycleId: String?,
        actualPrepareRequestId: String?,
        vpsSessionId: String?,
    ) {
        // Sent through WorkTelemetry rather than UtTrackManager, so this event appears only on
        // that channel. Values here may be null, unlike the UT maps; errorMsg is still redacted.
        WorkTelemetry.emitEvent(
            "vps_ready_fail_dropped",
            mapOf(
                "rcLinkType" to linkType.name,
                "dropReason" to dropReason,
                "failureStage" to failureStage,
                "errorCode" to errorCode,
                "errorMsg" to redactSensitive(errorMsg),
                "expectedConnectionCycleId" to expectedConnectionCycleId,
                "expectedPrepareRequestId" to expectedPrepareRequestId,
                "connectionCycleId" to actualConnectionCycleId,
                "prepareRequestId" to actualPrepareRequestId,
                "vpsSessionId" to vpsSessionId,
            ),
        )
        // Null ids are printed as empty text. The log line carries the drop reason, the stage and
        // the cycle and prepare ids, but not errorMsg or errorCode.
        DplLogger.logVerbose(
            logTag,
            "[RC_FLOW][Manager] vps_ready_fail_dropped reason=$dropReason stage=$failureStage " +
                "expectedCycle=${expectedConnectionCycleId ?: ""} actualCycle=${actualConnectionCycleId ?: ""} " +
                "expectedPrepare=${expectedPrepareRequestId ?: ""} actualPrepare=${actualPrepareRequestId ?: ""}",
        )
    }

    fun reportVpsReadySuccessBasic(
        linkType: RcLinkType,
        deviceId: String?,
        sessionId: String?,
        costTime: Long,
        prepareAttempt: Int,
        warmingCycle: Int,
        initialSandboxStatus: String?,
        activeSource: String,
        readySource: String,
        trigger: String,
        connectionCycleId: String,
        prepareRequestId: String?,
    ) {
        // Forwards every argument unchanged to the private detail variant, so the event and the
        // finishCycle call are the same as for a trace-driven success.
        reportVpsReadySuccessDetail(
            linkType = linkType,
            deviceId = deviceId,
            sessionId = sessionId,
            costTime = costTime,
            prepareAttempt = prepareAttempt,
            warmingCycle = warmingCycle,
            initialSandboxStatus = initialSandboxStatus,
            activeSource = activeSource,
            readySource = readySource,
            trigger = trigger,
            connectionCycleId = connectionCycleId,
            prepareRequestId = prepareRequestId,
        )
    }

    private fun reportVpsReadySuccessDetail(
        linkType: RcLinkType,
        deviceId: String?,
        sessionId: String?,
        costTime: Long,
        prepareAttempt: Int,
        warmingCycle: Int,
        initialSandboxStatus: String?,
        activeSource: String,
        readySource: String,
        trigger: String,
        connectionCycleId: String,
        prepareRequestId: String?,
        isRecovered: Boolean = false,
        terminalType: String? = null,
        terminalReason: String? = null,
        terminalStage: String? = null,
        sinceTerminalTime: Long? = null,
    ) {
        // Sent as an exposure event with appState read at report time.
        trackExposureEvent(":::accio_mobile.vps_ready_succ", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            deviceId?.takeIf { it.isNotBlank() }?.let { put("deviceId", it) }
            sessionId?.takeIf { it.isNotBlank() }?.let {
                put("sessionId", it)
                put("vpsSessionId", it)
            }
            // There is no sandboxStatus argument; this event always reports the ACTIVE value.
            put("sandboxStatus", VpsSandboxStatus.ACTIVE.value)
            put("costTime", costTime.toString())
            put("prepareAttempt", prepareAttempt.toString())
            put("warmingCycle", warmingCycle.toString())
            initialSandboxStatus?.takeIf { it.isNotBlank() }?.let { put("initialSandboxStatus", it) }
            put("activeSource", activeSource)
            put("readySource", readySource)
            put("trigger", trigger)
            put("connectionCycleId", connectionCycleId)
            prepareRequestId?.let { put("prepareRequestId", it) }
            put("appState", getAppStateName())
            // The terminal fields appear only on recovered successes; a non-recovered call never
            // sends them, even if they are passed.
            if (isRecovered) {
                put("isRecovered", "true")
                terminalType?.takeIf { it.isNotBlank() }?.let { put("terminalType", it) }
                terminalReason?.takeIf { it.isNotBlank() }?.let { put("terminalReason", it) }
                terminalStage?.takeIf { it.isNotBlank() }?.let { put("terminalStage", it) }
                sinceTerminalTime?.let { put("sinceTerminalTime", it.toString()) }
            }
        }))
        // finishCycle is reached only through this success path; cancel, fail and timeout only
        // update the cycle.
        if (linkType == RcLinkType.VPS) {
            connectionProbe.finishCycle(connectionCycleId)
        }
    }

    fun resolveReadyStage(trace: VpsReadyTrace): String = when {
        // Checked in order, so an ACTIVE status wins even when sessionId is null. With a null
        // status and sessionId "s1" the stage is ws_connecting; with both null it is preparing.
        trace.sandboxStatus == VpsSandboxStatus.ACTIVE.value -> "ready"
        trace.sandboxStatus == VpsSandboxStatus.WARMING.value -> "sandbox_warming"
        trace.sessionId != null -> "ws_connecting"
        else -> "preparing"
    }

    /**
     * A non-null trace deviceId wins even when blank. The fallback is then not used, and the
     * report's isNotBlank filter drops the blank value, so no deviceId is sent.
     */
    private fun resolveDeviceId(trace: VpsReadyTrace, fallbackDeviceId: String?): String? =
        trace.deviceId ?: fallbackDeviceId

    /**
     * elapsedRealtime counts from boot, so startedAtElapsedMs must come from the same clock. A
     * start time later than now yields 0 rather than a negative cost.
     */
    private fun elapsedSince(startedAtElapsedMs: Long): Long =
        (SystemClock.elapsedRealtime() - startedAtElapsedMs).coerceAtLeast(0L)

    fun reportPrepareSessionCancel(
        linkType: RcLinkType,
        attempt: Int,
        reason: String,
        costTime: Long,
        connectionCycleId: String,
        prepareRequestId: String,
    ) {
        // A plain mapOf with no null or blank filtering, so all fields are required and always
        // sent; there is no probe update for this event.
        trackRemoteEvent(":::accio_mobile.prepare_session_cancel", mapOf(
            "rcLinkType" to linkType.name,
            "attempt" to attempt.toString(),
            "reason" to reason,
            "cancelReason" to reason,
            "costTime" to costTime.toString(),
            "connectionCycleId" to connectionCycleId,
            "prepareRequestId" to prepareRequestId,
        ))
    }

    /**
     * Leaves prepareId and vpsVersion untouched, and like applyVpsStateDetails it does nothing
     * unless the current link type is VPS.
     */
    fun applyVpsSandboxState(
        sandboxStatus: String?,
        sessionId: String?,
    ): Unit? = applyVpsStateDetails(
        sandboxStatus = sandboxStatus,
        sessionId = sessionId,
        prepareId = null,
        vpsVersion = null,
    )

    fun onSandboxStatusChanged(
        sandboxStatus: String,
    ) {
        // There is no link-type check and no connectionCycleId here. A stage is passed only for
        // the WARMING value; any other status passes a null stage together with the new status.
        connectionProbe.updateCycle(
            stage = if (sandboxStatus == VpsSandboxStatus.WARMING.value) "sandbox_warming" else null,
            sandboxStatus = sandboxStatus,
        )
    }

    fun reportPrepareSessionSuccess(
        linkType: RcLinkType,
        deviceId: String? = null,
        sessionId: String? = null,
        sandboxStatus: String? = null,
        attempt: Int? = null,
        costTime: Long? = null,
        connectionCycleId: String? = null,
        prepareRequestId: String? = null,
        nextAction: String? = null,
    ) {
        // Only null is filtered here, so blank strings are sent as they are, unlike the vps_ready
        // events, which also drop blanks.
        trackExposureEvent(":::accio_mobile.prepare_session_succ", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            deviceId?.let { put("deviceId", it) }
            sessionId?.let { put("sessionId", it); put("vpsSessionId", it) }
            sandboxStatus?.let { put("sandboxStatus", it) }
            attempt?.let { put("attempt", it.toString()) }
            costTime?.let { put("costTime", it.toString()) }
            connectionCycleId?.let { put("connectionCycleId", it) }
            prepareRequestId?.let { put("prepareRequestId", it) }
            nextAction?.let { put("nextAction", it) }
            put("appState", getAppStateName())
        }))
        // The probe gets stage ws_connect together with the sandbox status reported by the prepare
        // step.
        if (linkType == RcLinkType.VPS) {
            connectionProbe.updateCycle(
                connectionCycleId = connectionCycleId,
                stage = "ws_connect",
                sandboxStatus = sandboxStatus,
            )
        }
    }

    fun reportPrepareSessionFail(
        linkType: RcLinkType,
        attempts: Int? = null,
        errorCode: String? = null,
        errorMsg: String? = null,
        costTime: Long? = null,
        connectionCycleId: String? = null,
        prepareRequestId: String? = null,
        rootCauseErrorCode: String? = null,
        errorType: String? = null,
        retryable: Boolean? = null,
        envAtStart: RcEnvSnapshot? = null,
        nextAction: String? = null,
    ) {
        // Only nulls are filtered, errorMsg is redacted and the start-against-now environment
        // fields are appended; this method makes no probe call.
        trackRemoteEvent(":::accio_mobile.prepare_session_fail", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            attempts?.let { put("attempts", it.toString()) }
            errorCode?.let { put("errorCode", it) }
            errorMsg?.let { put("errorMsg", redactSensitive(it)) }
            costTime?.let { put("costTime", it.toString()) }
            connectionCycleId?.let { put("connectionCycleId", it) }
            prepareRequestId?.let { put("prepareRequestId", it) }
            rootCauseErrorCode?.let { put("rootCauseErrorCode", it) }
            errorType?.let { put("errorType", it) }
            retryable?.let { put("retryable", it.toString()) }
            nextAction?.let { put("nextAction", it) }
            putAll(buildEnvFields(envAtStart))
        }))
    }

    // ── RC (交互闭环 + lifecycle) ─────────────────────────────────────

    fun reportDeviceFound(linkType: RcLinkType, deviceCount: Int? = null) {
        // The device, pair, auth, trust and keep-alive events below are custom events that drop
        // null fields and never call the probe, whatever the link type.
        trackRemoteEvent(":::accio_remote.device_found_succ", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            deviceCount?.let { put("deviceCount", it.toString()) }
        }))
    }

    fun reportSessionKeepAlive(linkType: RcLinkType, sessionId: String?) {
        // sessionId goes out only under sessionId here, not also as vpsSessionId.
        trackRemoteEvent(":::accio_mobile.session_keep_alive", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            sessionId?.let { put("sessionId", it) }
        }))
    }

    fun reportDeviceFoundEmpty(linkType: RcLinkType) {
        trackRemoteEvent(":::accio_remote.device_found_empty", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
        }))
    }

    fun reportPairStart(linkType: RcLinkType, deviceId: String? = null, isFirstPair: Boolean? = null) {
        trackRemoteEvent(":::accio_remote.pair_start", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            deviceId?.let { put("deviceId", it) }
            isFirstPair?.let { put("isFirstPair", it.toString()) }
        }))
    }

    fun reportPairSuccess(linkType: RcLinkType, deviceId: String? = null, costTime: Long? = null) {
        trackRemoteEvent(":::accio_remote.pair_succ", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            deviceId?.let { put("deviceId", it) }
            costTime?.let { put("costTime", it.toString()) }
        }))
    }

    fun reportPairFail(
        linkType: RcLinkType,
        deviceId: String? = null,
        reason: String? = null,
        costTime: Long? = null,
    ) {
        // reason is sent without redaction; only errorMsg in the auth failure is redacted among
        // these events.
        trackRemoteEvent(":::accio_remote.pair_fail", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            deviceId?.let { put("deviceId", it) }
            reason?.let { put("reason", it) }
            costTime?.let { put("costTime", it.toString()) }
        }))
    }

    fun reportAuthRequest(linkType: RcLinkType, deviceId: String? = null) {
        trackRemoteEvent(":::accio_remote.auth_request", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            deviceId?.let { put("deviceId", it) }
        }))
    }

    fun reportTrustCheck(linkType: RcLinkType, deviceId: String? = null) {
        trackRemoteEvent(":::accio_remote.trust_check", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            deviceId?.let { put("deviceId", it) }
        }))
    }

    fun reportTrustCheckResult(linkType: RcLinkType, deviceId: String? = null, isTrusted: Boolean? = null) {
        trackRemoteEvent(":::accio_remote.trust_check_result", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            deviceId?.let { put("deviceId", it) }
            // isTrusted is sent as "true" or "false", and the key is left out when it is null.
            isTrusted?.let { put("isTrusted", it.toString()) }
        }))
    }

    fun reportAuthRequestSuccess(linkType: RcLinkType, deviceId: String? = null) {
        trackRemoteEvent(":::accio_remote.auth_request_succ", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            deviceId?.let { put("deviceId", it) }
        }))
    }

    fun reportAuthRequestFail(
        linkType: RcLinkType,
        deviceId: String? = null,
        errorCode: String? = null,
        errorMsg: String? = null,
    ) {
        trackRemoteEvent(":::accio_remote.auth_request_fail", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            deviceId?.let { put("deviceId", it) }
            // errorCode is sent as given, without redaction.
            errorCode?.let { put("errorCode", it) }
            // errorMsg 本地脱敏后再上报
            errorMsg?.let { put("errorMsg", redactSensitive(it)) }
        }))
    }

    fun reportAuthPollStart(linkType: RcLinkType, deviceId: String? = null) {
        trackRemoteEvent(":::accio_remote.auth_poll_start", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            deviceId?.let { put("deviceId", it) }
        }))
    }

    fun reportWsConnect(
        linkType: RcLinkType,
        deviceId: String? = null,
        trigger: String? = null,
        connectionCycleId: String? = null,
        prepareRequestId: String? = null,
        sessionId: String? = null,
        attempt: Int? = null,
    ) {
        // appState is read at report time; sessionId also goes out as vpsSessionId.
        trackRemoteEvent(":::accio_mobile.ws_connect", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            deviceId?.let { put("deviceId", it) }
            trigger?.let { put("trigger", it) }
            connectionCycleId?.let { put("connectionCycleId", it) }
            prepareRequestId?.let { put("prepareRequestId", it) }
            sessionId?.let { put("sessionId", it); put("vpsSessionId", it) }
            attempt?.let { put("attempt", it.toString()) }
            put("appState", getAppStateName())
        }))
        // The connection state comes from attempt: null or 0 gives connecting, while for example
        // attempt 2 gives reconnecting.
        if (linkType == RcLinkType.VPS) {
            connectionProbe.updateCycle(
                connectionCycleId = connectionCycleId,
                stage = "ws_connect",
                connectionState = if ((attempt ?: 0) > 0) "reconnecting" else "connecting",
            )
        }
    }

    fun reportWsConnectSuccess(
        linkType: RcLinkType,
        deviceId: String?,
        costTime: Long,
        connectionCycleId: String? = null,
        prepareRequestId: String? = null,
        sessionId: String? = null,
        attempt: Int? = null,
    ) {
        // costTime is required here and always sent; the event goes out as an exposure event.
        trackExposureEvent(":::accio_mobile.ws_connect_succ", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            deviceId?.let { put("deviceId", it) }
            put("costTime", costTime.toString())
            connectionCycleId?.let { put("connectionCycleId", it) }
            prepareRequestId?.let { put("prepareRequestId", it) }
            sessionId?.let { put("sessionId", it); put("vpsSessionId", it) }
            attempt?.let { put("attempt", it.toString()) }
            put("appState", getAppStateName())
        }))
        // After a connect success the probe gets stage sandbox_warming with state connected;
        // reportReconnectSuccess sends the same pair.
        if (linkType == RcLinkType.VPS) {
            connectionProbe.updateCycle(
                connectionCycleId = connectionCycleId,
                stage = "sandbox_warming",
                connectionState = "connected",
            )
        }
    }

    fun reportWsConnectFail(
        linkType: RcLinkType,
        deviceId: String? = null,
        errorCode: String? = null,
        errorMsg: String? = null,
        connectionCycleId: String? = null,
        prepareRequestId: String? = null,
        sessionId: String? = null,
        attempt: Int? = null,
        errorStage: String? = null,
        envAtStart: RcEnvSnapshot? = null,
    ) {
        // errorStage is optional, errorMsg is redacted and the environment comparison is appended,
        // as in the other failure events.
        trackRemoteEvent(":::accio_mobile.ws_connect_fail", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            deviceId?.let { put("deviceId", it) }
            errorCode?.let { put("errorCode", it) }
            errorMsg?.let { put("errorMsg", redactSensitive(it)) }
            connectionCycleId?.let { put("connectionCycleId", it) }
            prepareRequestId?.let { put("prepareRequestId", it) }
            sessionId?.let { put("sessionId", it); put("vpsSessionId", it) }
            attempt?.let { put("attempt", it.toString()) }
            errorStage?.let { put("errorStage", it) }
            putAll(buildEnvFields(envAtStart))
        }))
        // A failure keeps the stage at ws_connect and marks the state failed; the cycle is not
        // finished.
        if (linkType == RcLinkType.VPS) {
            connectionProbe.updateCycle(
                connectionCycleId = connectionCycleId,
                stage = "ws_connect",
                connectionState = "failed",
            )
        }
    }

    fun reportReconnect(
        linkType: RcLinkType,
        deviceId: String? = null,
        attempt: Int? = null,
        connectionCycleId: String? = null,
        prepareRequestId: String? = null,
        sessionId: String? = null,
    ) {
        // attempt is the reconnect count as passed in, and every field is dropped only when null.
        trackRemoteEvent(":::accio_mobile.reconnect", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            deviceId?.let { put("deviceId", it) }
            attempt?.let { put("attempt", it.toString()) }
            connectionCycleId?.let { put("connectionCycleId", it) }
            prepareRequestId?.let { put("prepareRequestId", it) }
            sessionId?.let { put("sessionId", it); put("vpsSessionId", it) }
        }))
        // A reconnect always reports reconnecting, whatever attempt holds, while reportWsConnect
        // derives the state from attempt.
        if (linkType == RcLinkType.VPS) {
            connectionProbe.updateCycle(
                connectionCycleId = connectionCycleId,
                stage = "ws_connect",
                connectionState = "reconnecting",
            )
        }
    }

    fun reportReconnectSuccess(
        linkType: RcLinkType,
        deviceId: String? = null,
        attempt: Int? = null,
        totalCostTime: Long? = null,
        connectionCycleId: String? = null,
        prepareRequestId: String? = null,
        sessionId: String? = null,
    ) {
        // This event carries totalCostTime rather than costTime and goes out as a custom event,
        // not an exposure event.
        trackRemoteEvent(":::accio_mobile.reconnect_succ", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            deviceId?.let { put("deviceId", it) }
            attempt?.let { put("attempt", it.toString()) }
            totalCostTime?.let { put("totalCostTime", it.toString()) }
            connectionCycleId?.let { put("connectionCycleId", it) }
            prepareRequestId?.let { put("prepareRequestId", it) }
            sessionId?.let { put("sessionId", it); put("vpsSessionId", it) }
        }))
        // Same probe update as reportWsConnectSuccess: stage sandbox_warming, state connected.
        if (linkType == RcLinkType.VPS) {
            connectionProbe.updateCycle(
                connectionCycleId = connectionCycleId,
                stage = "sandbox_warming",
                connectionState = "connected",
            )
        }
    }

    fun reportReconnectFail(
        linkType: RcLinkType,
        deviceId: String? = null,
        maxAttempts: Int? = null,
        connectionCycleId: String? = null,
        prepareRequestId: String? = null,
        sessionId: String? = null,
    ) {
        // maxAttempts is sent as given; the event has no error fields.
        trackRemoteEvent(":::accio_mobile.reconnect_fail", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            deviceId?.let { put("deviceId", it) }
            maxAttempts?.let { put("maxAttempts", it.toString()) }
            connectionCycleId?.let { put("connectionCycleId", it) }
            prepareRequestId?.let { put("prepareRequestId", it) }
            sessionId?.let { put("sessionId", it); put("vpsSessionId", it) }
        }))
        // Same probe update as reportWsConnectFail: stage ws_connect, state failed.
        if (linkType == RcLinkType.VPS) {
            connectionProbe.updateCycle(
                connectionCycleId = connectionCycleId,
                stage = "ws_connect",
                connectionState = "failed",
            )
        }
    }

    fun reportWsDisconnect(
        linkType: RcLinkType,
        deviceId: String? = null,
        reason: String? = null,
        duration: Long? = null,
        connectionCycleId: String? = null,
        prepareRequestId: String? = null,
        sessionId: String? = null,
    ) {
        // duration is sent as a raw long and reason without redaction.
        trackRemoteEvent(":::accio_mobile.ws_disconnect", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            deviceId?.let { put("deviceId", it) }
            reason?.let { put("reason", it) }
            duration?.let { put("duration", it.toString()) }
            connectionCycleId?.let { put("connectionCycleId", it) }
            prepareRequestId?.let { put("prepareRequestId", it) }
            sessionId?.let { put("sessionId", it); put("vpsSessionId", it) }
        }))
        // A disconnect sets the state to idle at stage ws_connect but does not finish the cycle.
        if (linkType == RcLinkType.VPS) {
            connectionProbe.updateCycle(
                connectionCycleId = connectionCycleId,
                stage = "ws_connect",
                connectionState = "idle",
            )
        }
    }

    // ── RC (交互闭环 + message) ───────────────────────────────────────

    fun reportCotClick(
        requestId: String? = null,
        messageId: String? = null,
        conversationId: String? = null,
        iterationId: String? = null,
        stepCount: Int? = null,
    ) {
        // Sent as a click event with no link type; action is always "open", blank ids are dropped
        // and stepCount is dropped only when null.
        trackUiEvent(":::accio_message.cot_clk", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("action", "open")
            requestId?.takeIf { it.isNotBlank() }?.let { put("requestId", it) }
            messageId?.takeIf { it.isNotBlank() }?.let { put("messageId", it) }
            conversationId?.takeIf { it.isNotBlank() }?.let { put("conversationId", it) }
            iterationId?.takeIf { it.isNotBlank() }?.let { put("iterationId", it) }
            stepCount?.let { put("stepCount", it.toString()) }
        }))
    }

    fun reportAskStart(
        linkType: RcLinkType,
        requestId: String? = null,
        messageId: String? = null,
        conversationId: String? = null,
        agentId: String? = null,
        model: String? = null,
        queryLength: Int? = null,
        attachmentCount: Int? = null,
        skillCount: Int? = null,
        extra: Map<String, String> = emptyMap(),
    ) {
        // Fixed fields drop only nulls, so a blank model or agentId is still sent.
        trackRemoteEvent(":::accio_message.ask_start", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            requestId?.let { put("requestId", it) }
            messageId?.let { put("messageId", it) }
            conversationId?.let { put("conversationId", it) }
            agentId?.let { put("agentId", it) }
            model?.let { put("model", it) }
            queryLength?.let { put("queryLength", it.toString()) }
            attachmentCount?.let { put("attachmentCount", it.toString()) }
            skillCount?.let { put("skillCount", it.toString()) }
            // extra 中非空白的扩展字段一并上报
            for ((k, v) in extra) {
                // Extra entries are put after the fixed keys, so an extra key with the same name
                // as a fixed one (for example "model") is written last; a blank extra value is
                // skipped and leaves the fixed value in place.
                if (v.isNotBlank()) put(k, v)
            }
        }))
    }

    fun reportAskSuccess(
        linkType: RcLinkType,
        requestId: String? = null,
        messageId: String? = null,
        conversationId: String? = null,
        agentId: String? = null,
        costTime: Long? = null,
    ) {
        // messageRole is fixed: user for the ask events, assistant for first_frame and the
        // response events.
        trackRemoteEvent(":::accio_message.ask_succ", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            requestId?.let { put("requestId", it) }
            messageId?.let { put("messageId", it) }
            conversationId?.let { put("conversationId", it) }
            agentId?.let { put("agentId", it) }
            costTime?.let { put("costTime", it.toString()) }
            put("messageRole", "user")
        }))
    }

    fun reportAskFail(
        linkType: RcLinkType,
        requestId: String? = null,
        messageId: String? = null,
        conversationId: String? = null,
        agentId: String? = null,
        errorCode: String? = null,
        errorMsg: String? = null,
    ) {
        trackRemoteEvent(":::accio_message.ask_fail", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            requestId?.let { put("requestId", it) }
            messageId?.let { put("messageId", it) }
            conversationId?.let { put("conversationId", it) }
            agentId?.let { put("agentId", it) }
            errorCode?.let { put("errorCode", it) }
            // errorMsg is redacted; errorCode is sent as given.
            errorMsg?.let { put("errorMsg", redactSensitive(it)) }
            put("messageRole", "user")
        }))
    }

    fun reportFirstFrame(
        linkType: RcLinkType,
        requestId: String? = null,
        messageId: String? = null,
        conversationId: String? = null,
        agentId: String? = null,
        firstFrameCost: Long? = null,
    ) {
        trackRemoteEvent(":::accio_message.first_frame", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            requestId?.let { put("requestId", it) }
            messageId?.let { put("messageId", it) }
            conversationId?.let { put("conversationId", it) }
            agentId?.let { put("agentId", it) }
            // firstFrameCost is sent as a raw long, unlike the double durations, which go through
            // formatSeconds.
            firstFrameCost?.let { put("firstFrameCost", it.toString()) }
            put("messageRole", "assistant")
        }))
    }

    fun reportReceiveContent(
        linkType: RcLinkType,
        conversationId: String? = null,
        messageId: String? = null,
        requestId: String? = null,
        chatType: String = "direct",
        contentLength: Int = 0,
        agentId: String? = null,
        agentName: String? = null,
        agentType: String? = null,
        status: String = "success",
        thinkingCost: Double? = null,
        parentAgentId: String? = null,
        streamDuration: Double? = null,
        totalExecutionCost: Double? = null,
    ) {
        // Sent as an exposure event; parentAgentId and conversationId are dropped only when null,
        // and the agent fields also when blank.
        trackExposureEvent(":::accio_message.receive_content", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            parentAgentId?.let { put("parentAgentId", it) }
            conversationId?.let { put("conversationId", it) }
            // messageId 非 success 时留空字符串
            put("messageId", if (status == "success") (messageId ?: "") else "")
            requestId?.let { put("requestId", it) }
            put("chatType", chatType)
            // contentLength is always sent, with a default of 0, as are chatType and status.
            put("contentLength", contentLength.toString())
            agentId?.takeIf { it.isNotBlank() }?.let { put("agentId", it) }
            agentName?.takeIf { it.isNotBlank() }?.let { put("agentName", it) }
            agentType?.takeIf { it.isNotBlank() }?.let { put("agentType", it) }
            // The three durations are in seconds and go through formatSeconds; for example, 1.234
            // becomes "1.23".
            thinkingCost?.let { put("thinkingCost", formatSeconds(it)) }
            streamDuration?.let { put("streamDuration", formatSeconds(it)) }
            totalExecutionCost?.let { put("totalExecutionCost", formatSeconds(it)) }
            put("status", status)
        }))
    }

    fun reportHistoryRenderComplete(
        linkType: RcLinkType,
        conversationId: String? = null,
        chatType: String = "direct",
        messageCount: Int = 0,
        messageId: String? = null,
        requestId: String? = null,
        requestIdMissing: Boolean = false,
        endReason: String = "completed",
    ) {
        // Sent as an exposure event; chatType, messageCount, requestIdMissing and endReason are
        // always present.
        trackExposureEvent(":::accio_message.history_render_complete", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            conversationId?.let { put("conversationId", it) }
            put("chatType", chatType)
            put("messageCount", messageCount.toString())
            messageId?.let { put("messageId", it) }
            requestId?.takeIf { it.isNotBlank() }?.let { put("requestId", it) }
            // requestIdMissing is sent exactly as passed, whether or not a requestId was included.
            put("requestIdMissing", requestIdMissing.toString())
            put("endReason", endReason)
        }))
    }

    fun reportRenderComplete(
        linkType: RcLinkType,
        conversationId: String? = null,
        chatType: String = "direct",
        messageCount: Int = 0,
        messageId: String? = null,
        requestId: String? = null,
        requestIdMissing: Boolean = false,
        endReason: String = "completed",
        finalizeToRenderCost: Double? = null,
        e2eCost: Double? = null,
    ) {
        trackExposureEvent(":::accio_message.render_complete", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            conversationId?.let { put("conversationId", it) }
            put("chatType", chatType)
            put("messageCount", messageCount.toString())
            messageId?.let { put("messageId", it) }
            requestId?.takeIf { it.isNotBlank() }?.let { put("requestId", it) }
            put("requestIdMissing", requestIdMissing.toString())
            put("endReason", endReason)
            // formatSeconds rounds to hundredths and drops a zero fraction: 2.0 gives "2", 3.999
            // rounds to 4.0 and gives "4", and 1.234 gives "1.23".
            finalizeToRenderCost?.let { put("finalizeToRenderCost", formatSeconds(it)) }
            e2eCost?.let { put("e2eCost", formatSeconds(it)) }
        }))
    }

    /** 秒级 double 保留 2 位小数，整数值不带小数部分。 */
    private fun formatSeconds(value: Double): String =
        ((Math.round(value * 100)).toDouble() / 100).let { d ->
            if (d == d.toLong().toDouble()) d.toLong().toString() else d.toString()
        }

    fun reportResponseFinish(
        linkType: RcLinkType,
        requestId: String? = null,
        messageId: String? = null,
        conversationId: String? = null,
        agentId: String? = null,
        totalCost: Long? = null,
        hasToolCall: Boolean? = null,
    ) {
        // totalCost and hasToolCall are dropped when null; messageRole is always assistant.
        trackRemoteEvent(":::accio_message.response_finish", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            requestId?.let { put("requestId", it) }
            messageId?.let { put("messageId", it) }
            conversationId?.let { put("conversationId", it) }
            agentId?.let { put("agentId", it) }
            totalCost?.let { put("totalCost", it.toString()) }
            hasToolCall?.let { put("hasToolCall", it.toString()) }
            put("messageRole", "assistant")
        }))
    }

    fun reportResponseError(
        linkType: RcLinkType,
        requestId: String? = null,
        messageId: String? = null,
        conversationId: String? = null,
        agentId: String? = null,
        errorCode: String? = null,
        errorMsg: String? = null,
    ) {
        // errorMsg is redacted; errorCode is sent as given.
        trackRemoteEvent(":::accio_message.response_error", MapUtils.immutableCopy(MapUtils.createMap<String>().apply {
            put("rcLinkType", linkType.name)
            requestId?.let { put("requestId", it) }
            messageId?.let { put("messageId", it) }
            conversationId?.let { put("conversationId", it) }
            agentId?.let { put("agentId", it) }
            errorCode?.let { put("errorCode", it) }
            errorMsg?.let { put("errorMsg", redactSensitive(it)) }
            put("messageRole", "assistant")
        }))
    }

    // ── Image request cache ────────────────────────────────────────────

    private val imageCache = ImageRequestCache { imageId ->
        // imageId 为空时移除全局参数
        if (imageId == null) {
            // A null imageId removes the key, so later events carry no imageId at all rather than
            // an empty one.
            UtTrackManager.instance.removeGlobalParam("imageId")
        } else {
            UtTrackManager.instance.addGlobalParam("imageId", imageId)
        }
    }

    fun updateImageRequest(requestGeneration: Long, imageId: String?) {
        // Hands the generation and imageId to ImageRequestCache; when the listener above runs is
        // decided there, and this object only supplies the global-param writes.
        imageCache.update(requestGeneration, imageId)
    }

    /**
     * Reads the generation straight from imageCache; this object keeps no copy of it.
     */
    fun getCurrentGeneration(): Long = imageCache.currentGeneration()

    fun invalidateGeneration() {
        // Forwards to imageCache; any change to the imageId global param happens only through the
        // listener above.
        imageCache.invalidate()
    }

    // ── Env snapshot ───────────────────────────────────────────────────

    /** 事件时刻的网络/前后台快照。 */
    data class RcEnvSnapshot(
        val appState: String,
        val netType: String,
        val netValidated: Boolean?,
    ) {
        /**
         * A null netValidated (no ConnectivityManager) and an unknown appState are not degraded;
         * for example, (foreground, "wifi", false) is degraded while (unknown, "unknown", null) is
         * not.
         */
        val isDegraded: Boolean
            get() = appState == BACKGROUND_STATE || netValidated == false
    }

    fun captureEnvSnapshot(): RcEnvSnapshot {
        val appState = getAppStateName()
        // Any failure, a null context or a service that is not a ConnectivityManager all give null
        // here, which leads to the unknown branch below.
        val connectivityManager = runCatching {
            SourcingBase.getInstance().applicationContext
                ?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        }.getOrNull()
        if (connectivityManager == null) {
            return RcEnvSnapshot(
                appState = appState,
                netType = UNKNOWN_VALUE,
                netValidated = null,
            )
        }
        // activeNetwork can be null when there is no active network; getNetworkCapabilities then
        // returns null, which gives netType "none" with netValidated false, a degraded snapshot.
        val caps = runCatching {
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        }.getOrNull()
        if (caps == null) {
            return RcEnvSnapshot(
                appState = appState,
                netType = NONE_VALUE,
                netValidated = false,
            )
        }
        // The first matching transport names the network, so a network carrying both the Wi-Fi and
        // VPN transports is labelled wifi; vpn appears only when none of the first three is
        // present.
        val netType = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            else -> "other"
        }
        // NET_CAPABILITY_VALIDATED is set by Android once it has confirmed working internet access
        // on the network, so false means connected but not confirmed.
        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        return RcEnvSnapshot(
            appState = appState,
            netType = netType,
            netValidated = validated,
        )
    }

    private fun buildEnvFields(envAtStart: RcEnvSnapshot?): Map<String, String> {
        // The second snapshot is taken at report time, so the environment fields describe both the
        // attempt start and the moment of reporting.
        return buildEnvMap(
            envAtStart = envAtStart,
            now = captureEnvSnapshot(),
        )
    }

    fun buildEnvMap(envAtStart: RcEnvSnapshot?, now: RcEnvSnapshot): Map<String, String> {
        // When envAtStart is null, the current snapshot is used as the base for both ends.
        val base = envAtStart ?: now
        return buildMap {
            // buildEnvParams writes appState from base, and the put below overwrites it with now's
            // value. appState therefore always means the current state, while netType and
            // netValidated stay from base.
            putAll(buildEnvParams(base))
            // 起点与当前的 appState 分别上报；任一端降级即 envDegraded
            put("appStateAtStart", envAtStart?.appState ?: UNKNOWN_STATE)
            put("appState", now.appState)
            // The environment is degraded when either end is degraded.
            put("envDegraded", (base.isDegraded || now.isDegraded).toString())
            // True when either end has netValidated false, whatever the app state; null does not
            // count.
            val netValidatedFalseInBackground = (base.netValidated == false) ||
                (now.netValidated == false)
            val backgroundInTimeline = base.appState == BACKGROUND_STATE ||
                now.appState == BACKGROUND_STATE
            // no_network wins over background. Start background and validated, now foreground and
            // unvalidated, gives no_network; start background and validated, now foreground and
            // validated, gives background; both foreground and validated gives no reason key.
            val reason = when {
                netValidatedFalseInBackground -> "no_network"
                backgroundInTimeline -> BACKGROUND_STATE
                else -> null
            }
            reason?.let { put("envDegradedReason", it) }
        }
    }

    // ── Internal helpers ──────────────────────────────────────────────

    /** 通过当前进程的 importance 判断前后台。 */
    private fun getAppStateName(): String {
        // getMyMemoryState fills in the importance of this process; any exception gives null and
        // so the unknown state.
        val importance = runCatching {
            val info = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(info)
            info.importance
        }.getOrNull()
        if (importance != null) {
            // Lower importance values mean more important processes, so foreground,
            // foreground-service and visible processes count as foreground, while perceptible,
            // service and cached ones count as background.
            return if (importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                FOREGROUND_STATE
            } else {
                BACKGROUND_STATE
            }
        }
        return UNKNOWN_STATE
    }

    /**
     * stateLock guards only currentLinkType and the VPS global params; the image listener, page
     * tracking and probe calls do not take it.
     */
    private val stateLock = Any()

    /**
     * A single tracker is shared by every connection cycle and every report method; clear and
     * resetConnectionProbe reset it.
     */
    private val connectionProbe = VpsConnectionProbeTracker()

    // ── UT bridge ───────────────────────────────────────────────────────

    fun trackRemoteEvent(
        eventName: String,
        params: Map<String, String>? = null,
    ) {
        // Every custom event in this object passes through here, with the same copying and null
        // handling as trackUiEvent.
        UtTrackManager.instance.trackCustom(eventName, params?.toMutableMap())
    }

    /** 敏感字段走脱敏 + 截断。 */
    private fun redactSensitive(value: String): String {
        // The steps run in order on the whole string. "auth failed token=abc123&x=1" becomes "auth
        // failed token=<redacted>&x=1", keeping the keyword as typed. No word boundary is needed,
        // so "errorCode=42" becomes "errorCode=<redacted>".
        var s = value
        // token/cookie/authorization/code 参数值脱敏
        s = s.replace(Regex("(?i)(token|cookie|authorization|code)=([^\\s&]+)"), "$1=<redacted>")
        // 带 query 的 URL 与多级路径替换为占位符
        s = s.replace(Regex("https?://[^\\s?]+\\?[^\\s]+"), "<url-with-query>")
        // Three or more slash-separated segments collapse to one placeholder; "/var/data/app/log"
        // becomes "<path>", while "/a/b" stays. The URL step runs first, so a URL with a query
        // becomes one placeholder instead of having only its path replaced.
        s = s.replace(Regex("(?:/[A-Za-z0-9._-]+){3,}"), "<path>")
        // Truncation comes after the replacements, so the placeholders count toward the limit of
        // 256 passed to LogTextUtils.truncate.
        return LogTextUtils.truncate(s, 256)
    }

    /** env snapshot → 参数键。 */
    private fun buildEnvParams(env: RcEnvSnapshot): Map<String, String> = MapUtils.createMap<String>().apply {
        // netValidated is left out when it is null, that is, when no ConnectivityManager could be
        // obtained.
        put(NET_TYPE_KEY, env.netType)
        env.netValidated?.let { put(NET_VALIDATED_KEY, it.toString()) }
        put("appState", env.appState)
    }.let { MapUtils.immutableCopy(it) }
}
