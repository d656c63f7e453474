/*
 * Decides whether an incoming websocket event targets this device, returning Accept or an Ignore
 * with a reason. Staleness is checked first, then the app device id, then overlap of PC device
 * ids. An event is accepted only if at least one id check could be made and passed, so an event
 * with nothing to compare is ignored as unverifiable.
 */
package com.galnetra.work.sdk.aichat.remote.websocket

internal object WsControlPolicy {
    fun evaluate(
        eventTimestamp: Long?,
        connectedTimestamp: Long,
        eventPcDeviceIds: List<String>,
        targetAppDeviceId: String?,
        currentPcDeviceIds: List<String>,
        currentAppDeviceId: String?,
    ): WsControlDecision {
        // Runs before any id check, so an event older than the connection is dropped even when its
        // ids match.
        checkStaleEvent(eventTimestamp, connectedTimestamp)?.let { return WsControlDecision.Ignore(it) }

        val normalizedEventPcDeviceIds = normalizeDeviceIds(eventPcDeviceIds)
        val normalizedCurrentPcDeviceIds = normalizeDeviceIds(currentPcDeviceIds)
        val normalizedTargetAppDeviceId = normalizeDeviceId(targetAppDeviceId)
        val normalizedCurrentAppDeviceId = normalizeDeviceId(currentAppDeviceId)
        var verified = false

        // The app ids are compared only when both are non-blank; if either is missing this check
        // is skipped rather than failed.
        if (normalizedTargetAppDeviceId != null && normalizedCurrentAppDeviceId != null) {
            if (normalizedTargetAppDeviceId != normalizedCurrentAppDeviceId) {
                return WsControlDecision.Ignore(WsControlIgnoreReason.APP_DEVICE_MISMATCH)
            }
            verified = true
        }

        if (normalizedEventPcDeviceIds.isNotEmpty() && normalizedCurrentPcDeviceIds.isNotEmpty()) {
            // Example: event ids ["a", " b "] and current ids ["b"] normalize to {a, b} and {b},
            // which share "b", so the event passes.
            if (normalizedEventPcDeviceIds.intersect(normalizedCurrentPcDeviceIds).isEmpty()) {
                return WsControlDecision.Ignore(WsControlIgnoreReason.PC_DEVICE_MISMATCH)
            }
            verified = true
        }

        // Example: a null target app id with an empty event PC list leaves verified false and
        // yields UNVERIFIABLE_TARGET.
        return if (verified) {
            WsControlDecision.Accept
        } else {
            WsControlDecision.Ignore(WsControlIgnoreReason.UNVERIFIABLE_TARGET)
        }
    }

    fun normalizeDeviceId(deviceId: String?): String? {
        // Trims whitespace and maps blank or null input to null, so "  " gives null and " x "
        // gives "x".
        val normalized = deviceId?.trim()?.takeIf { it.isNotEmpty() }
        return normalized
    }

    /**
     * A null or non-positive timestamp on either side disables the check; with connected 1000,
     * event 999 is stale, while 0 or 1000 is not.
     */
    fun checkStaleEvent(
        eventTimestamp: Long?,
        connectedTimestamp: Long,
    ): WsControlIgnoreReason? =
        if (connectedTimestamp > 0L && eventTimestamp != null && eventTimestamp > 0L &&
            eventTimestamp < connectedTimestamp
        ) {
            WsControlIgnoreReason.STALE_EVENT
        } else {
            null
        }

    /**
     * Drops blank entries and collapses duplicates, so only distinct trimmed ids take part in the
     * intersection.
     */
    private fun normalizeDeviceIds(deviceIds: List<String>): Set<String> =
        deviceIds.mapNotNull { normalizeDeviceId(it) }.toSet()
}
