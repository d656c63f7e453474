/*
 * Builds analytics events for agent-install onboarding and sends them under one fixed page name.
 * Each track method builds a parameter map from flow ids, sources, offers, campaigns or errors,
 * using a private builder or AgentInstallEventParams. It then passes the map to one of three
 * senders: forwardEvent for custom events, publishEvent for clicks and sendEvent for exposures.
 * Each sender gives the event to trackHandler when that is set. Otherwise it sets the UT page info
 * to pageName, sends the event and restores the earlier page info. The step events share
 * recordedSteps, which keeps growing until resetStepTracking clears it.
 */
package com.galnetra.work.agentinstall

import android.alibaba.support.analytics.UTPageTrackInfo
import unnamed.AgentInstallEventParams
import unnamed.RequestContext
import unnamed.AgentInstallStepParams
import unnamed.AgentOffer
import unnamed.UtTrackManager

/**
 * A singleton, so recordedSteps and trackHandler are shared by every caller in the process, and a
 * handler set by one caller affects the events of all the others.
 */
object AgentInstallOnboardingTracker {
    /**
     * Set as the UT page info for the length of each send, so all events are attributed to this
     * page whatever page was current.
     */
    const val pageName: String = "page_agent_install_onboarding"

    /**
     * Event ids passed as eventId. The modal exposure goes out through trackExposure, the CTA,
     * close and retry clicks through trackClick, and every other id through trackCustom.
     */
    const val eventAttrRecv: String = ":::accio_onboarding.attr_recv"
    const val eventAttrDrop: String = ":::accio_onboarding.attr_drop"
    const val eventSourceSucc: String = ":::accio_onboarding.source_succ"
    const val eventActiveSucc: String = ":::accio_onboarding.active_succ"
    const val eventActiveFail: String = ":::accio_onboarding.active_fail"
    const val eventModalExp: String = ":::accio_onboarding.modal_exp"
    const val eventCtaClk: String = ":::accio_onboarding.cta_clk"
    const val eventCloseClk: String = ":::accio_onboarding.close_clk"
    const val eventInstallStart: String = ":::accio_onboarding.install_start"
    const val eventInstallSucc: String = ":::accio_onboarding.install_succ"
    const val eventInstallFail: String = ":::accio_onboarding.install_fail"
    const val eventSwitchSucc: String = ":::accio_onboarding.switch_succ"
    const val eventSwitchFail: String = ":::accio_onboarding.switch_fail"
    const val eventAfterInstallUnsupported: String = ":::accio_onboarding.after_install_unsupported"
    const val eventInstallStepSucc: String = ":::accio_onboarding.install_step_succ"
    const val eventInstallStepFail: String = ":::accio_onboarding.install_step_fail"
    const val eventInstallRetryClk: String = ":::accio_onboarding.install_retry_clk"

    const val invalidSrc = "invalid_src"
    const val loginResumeSrc = "login_resume"
    const val scanSrc = "scan"
    const val fallbackSrc = "fallback_src"
    const val launchIntentSrc = "launch_intent"
    const val restoreUrlSrc = "restore_url"
    const val terminallyAnsweredSrc = "terminally_answered"
    const val flowBusySrc = "flow_busy"

    // Keys of step results already reported, so each is sent once per install attempt.
    private val recordedSteps = mutableSetOf<String>()

    // When set, receives every event instead of the UT tracker.
    internal var trackHandler: ((String, Map<String, String?>) -> Unit)? = null

    /**
     * Values in the map on the right of + replace matching keys on the left. "reason" is not one
     * of the attr keys, so it is simply added. A blank or null src is sent as null.
     */
    fun trackAttrDropped(
        src: String?,
        entry: String,
        reason: String,
    ) {
        forwardEvent(eventAttrDrop, buildAttrParams(src, entry) + mapOf("reason" to reason))
    }

    /**
     * needlogin is sent as the text "true" or "false".
     */
    fun trackAttrReceived(
        src: String,
        entry: String,
        needlogin: Boolean,
    ) {
        forwardEvent(
            eventAttrRecv,
            buildAttrParams(src, entry) + mapOf("needlogin" to needlogin.toString()),
        )
    }

    /**
     * No campaign is passed here, so the placeholder campaign from buildCampaignParams supplies
     * only the src.
     */
    fun trackSourceSucceeded(
        flowId: String,
        src: String,
    ) {
        forwardEvent(eventSourceSucc, buildCampaignParams(flowId, src))
    }

    /**
     * shouldShow is "true" exactly when an offer was resolved. With a null offer, campaignId and
     * bizType are null.
     */
    fun trackActiveSucceeded(
        flowId: String,
        src: String,
        elapsedMs: Long,
        offer: AgentOffer?,
    ) {
        forwardEvent(
            eventActiveSucc,
            buildCommonParams(flowId, src, offer) +
                mapOf(
                    "elapsedMs" to elapsedMs.toString(),
                    "shouldShow" to (offer != null).toString(),
                ),
        )
    }

    /**
     * errorType records only the simple class name of the throwable, for example
     * "IllegalStateException". The message and cause are not sent.
     */
    fun trackActiveFailed(
        flowId: String,
        src: String,
        elapsedMs: Long,
        error: Throwable,
    ) {
        forwardEvent(
            eventActiveFail,
            buildCampaignParams(flowId, src) +
                mapOf(
                    "elapsedMs" to elapsedMs.toString(),
                    "errorType" to error::class.java.simpleName,
                ),
        )
    }

    /**
     * Sent as an exposure, not as a custom event. The src comes from the offer itself, so it
     * cannot differ from the offer's own source.
     */
    fun trackModalExposed(
        flowId: String,
        offer: AgentOffer,
        isLoggedIn: Boolean,
    ) {
        sendEvent(
            eventModalExp,
            buildCommonParams(flowId, offer.src, offer) +
                mapOf("isLoggedIn" to isLoggedIn.toString()),
        )
    }

    /**
     * Sent as a click. It carries the same fields as the modal exposure, so the exposure and the
     * click can be matched by flowId and campaignId.
     */
    fun trackCtaClicked(
        flowId: String,
        offer: AgentOffer,
        isLoggedIn: Boolean,
    ) {
        publishEvent(
            eventCtaClk,
            buildCommonParams(flowId, offer.src, offer) +
                mapOf("isLoggedIn" to isLoggedIn.toString()),
        )
    }

    fun trackCloseClicked(
        flowId: String,
        offer: AgentOffer,
    ) {
        publishEvent(eventCloseClk, buildCommonParams(flowId, offer.src, offer))
    }

    /**
     * Clears every dedupe key of every attempt. Steps of an attempt that were already reported can
     * then be reported again.
     */
    fun resetStepTracking() {
        recordedSteps.clear()
    }

    /**
     * The base map comes from AgentInstallEventParams. When not given, retryOrdinal is 0 and
     * resolutionSource is null.
     */
    fun trackInstallStarted(
        flowId: String,
        campaign: AgentInstallCampaign,
        installAttemptId: String,
        retryOrdinal: Int = 0,
        resolutionSource: String? = null,
    ) {
        forwardEvent(
            eventInstallStart,
            AgentInstallEventParams.buildAnalyticsParams(flowId, installAttemptId, campaign, retryOrdinal, resolutionSource),
        )
    }

    fun trackInstallSucceeded(
        flowId: String,
        campaign: AgentInstallCampaign,
        elapsedMs: Long,
        installAttemptId: String,
        retryOrdinal: Int = 0,
        resolutionSource: String? = null,
    ) {
        forwardEvent(
            eventInstallSucc,
            AgentInstallEventParams.buildAnalyticsParams(flowId, installAttemptId, campaign, retryOrdinal, resolutionSource) +
                mapOf("elapsedMs" to elapsedMs.toString()),
        )
    }

    /**
     * errorCode is the enum constant name and errorType its group from errorTypeOf. Blank string
     * extras become null. A null retryable stays null, so the key is still present with a null
     * value.
     */
    fun trackInstallFailed(
        flowId: String,
        campaign: AgentInstallCampaign,
        elapsedMs: Long,
        error: AgentInstallError,
        vpsErrorCode: String? = null,
        retryable: Boolean? = null,
        installAttemptId: String,
        retryOrdinal: Int = 0,
        resolutionSource: String? = null,
        errorLayer: String? = null,
        upstreamErrorCode: String? = null,
    ) {
        forwardEvent(
            eventInstallFail,
            AgentInstallEventParams.buildAnalyticsParams(flowId, installAttemptId, campaign, retryOrdinal, resolutionSource) +
                mapOf(
                    "elapsedMs" to elapsedMs.toString(),
                    "errorCode" to error.name,
                    "errorType" to errorTypeOf(error),
                    "errorLayer" to errorLayer?.takeIf(String::isNotBlank),
                    "vpsErrorCode" to vpsErrorCode?.takeIf(String::isNotBlank),
                    "upstreamErrorCode" to upstreamErrorCode?.takeIf(String::isNotBlank),
                    "retryable" to retryable?.toString(),
                ),
        )
    }

    /**
     * Sent as a click, and unlike the other install events it passes no resolutionSource.
     */
    fun trackRetryClicked(
        flowId: String,
        campaign: AgentInstallCampaign,
        installAttemptId: String,
        retryOrdinal: Int = 0,
    ) {
        publishEvent(
            eventInstallRetryClk,
            AgentInstallEventParams.buildAnalyticsParams(flowId, installAttemptId, campaign, retryOrdinal),
        )
    }

    fun trackStepSucceeded(
        flowId: String,
        campaign: AgentInstallCampaign,
        installAttemptId: String,
        step: AgentInstallStepParams,
        retryOrdinal: Int = 0,
        resolutionSource: String? = null,
    ) {
        // Attempt "a1" at stage X gives the key "a1:X:succ". Success and failure use different
        // suffixes, so one stage can report each outcome once per attempt.
        val dedupeKey = "$installAttemptId:${step.stage}:succ"
        // add returns false when the key is already present, so a repeated report of the same step
        // returns without sending anything.
        if (!recordedSteps.add(dedupeKey)) return
        // The step map is added last, so on any key overlap the step values replace the base
        // values.
        forwardEvent(
            eventInstallStepSucc,
            AgentInstallEventParams.buildAnalyticsParams(flowId, installAttemptId, campaign, retryOrdinal, resolutionSource) +
                AgentInstallEventParams.toAnalyticsParams(step),
        )
    }

    fun trackStepFailed(
        flowId: String,
        campaign: AgentInstallCampaign,
        installAttemptId: String,
        step: AgentInstallStepParams,
        retryOrdinal: Int = 0,
        resolutionSource: String? = null,
    ) {
        // The failure key ends in ":fail", so it never blocks a success report for the same stage.
        val dedupeKey = "$installAttemptId:${step.stage}:fail"
        if (!recordedSteps.add(dedupeKey)) return
        forwardEvent(
            eventInstallStepFail,
            AgentInstallEventParams.buildAnalyticsParams(flowId, installAttemptId, campaign, retryOrdinal, resolutionSource) +
                AgentInstallEventParams.toAnalyticsParams(step),
        )
    }

    fun trackSwitchSucceeded(
        flowId: String,
        campaign: AgentInstallCampaign,
        elapsedMs: Long,
        installAttemptId: String,
        retryOrdinal: Int = 0,
        resolutionSource: String? = null,
    ) {
        forwardEvent(
            eventSwitchSucc,
            AgentInstallEventParams.buildAnalyticsParams(flowId, installAttemptId, campaign, retryOrdinal, resolutionSource) +
                mapOf("elapsedMs" to elapsedMs.toString()),
        )
    }

    /**
     * Uses the same fields as trackInstallFailed, except that there is no upstreamErrorCode key.
     */
    fun trackSwitchFailed(
        flowId: String,
        campaign: AgentInstallCampaign,
        elapsedMs: Long,
        error: AgentInstallError,
        vpsErrorCode: String? = null,
        retryable: Boolean? = null,
        installAttemptId: String,
        retryOrdinal: Int = 0,
        resolutionSource: String? = null,
        errorLayer: String? = null,
    ) {
        forwardEvent(
            eventSwitchFail,
            AgentInstallEventParams.buildAnalyticsParams(flowId, installAttemptId, campaign, retryOrdinal, resolutionSource) +
                mapOf(
                    "elapsedMs" to elapsedMs.toString(),
                    "errorCode" to error.name,
                    "errorType" to errorTypeOf(error),
                    "errorLayer" to errorLayer?.takeIf(String::isNotBlank),
                    "vpsErrorCode" to vpsErrorCode?.takeIf(String::isNotBlank),
                    "retryable" to retryable?.toString(),
                ),
        )
    }

    /**
     * Unlike the other campaign-based builders here, the src is the campaign's requestSourceId and
     * the real campaign is passed.
     */
    fun trackAfterInstallUnsupported(
        flowId: String,
        campaign: AgentInstallCampaign,
        actionType: String,
    ) {
        forwardEvent(
            eventAfterInstallUnsupported,
            buildCampaignParams(flowId, campaign.requestSourceId, campaign) +
                mapOf("afterInstallType" to actionType),
        )
    }

    /**
     * schemaVersion and terminalType are fixed values on every attr event. Only src is filtered
     * for blanks.
     */
    private fun buildAttrParams(src: String?, entry: String): Map<String, String?> = mapOf(
        "schemaVersion" to "2.0",
        "src" to src?.takeIf(String::isNotBlank),
        "entry" to entry,
        "terminalType" to "vps",
    )

    /**
     * src is passed as given, with no blank filter, while campaignId and bizType become null when
     * blank or when the offer is null.
     */
    private fun buildCommonParams(
        flowId: String,
        src: String?,
        offer: AgentOffer?,
    ): Map<String, String?> = mapOf(
        "schemaVersion" to "2.0",
        "flowId" to flowId,
        "src" to src,
        "campaignId" to offer?.campaignId?.takeIf(String::isNotBlank),
        "bizType" to offer?.bizType?.takeIf(String::isNotBlank),
        "terminalType" to "vps",
    )

    // Without a campaign, a placeholder one only carries the source.
    private fun buildCampaignParams(
        flowId: String,
        src: String,
        campaign: AgentInstallCampaign? = null,
    ): Map<String, String?> = AgentInstallEventParams.buildAnalyticsParams(
        flowId,
        null,
        campaign ?: AgentInstallCampaign(
            AgentInstallAction.Default(""),
            "",
            title = "",
            message = "",
            actionText = "",
            requestContext = RequestContext(src, "", "", "", ""),
        ),
    )

    /**
     * trackHandler?.let is inline, so the return inside it exits publishEvent and the UT tracker
     * is never touched while a handler is set.
     */
    internal fun publishEvent(
        eventId: String,
        params: Map<String, String?>,
    ) {
        trackHandler?.let {
            it(eventId, params)
            return
        }
        val tracker = UtTrackManager
        // The page info is saved first so that the finally block can put it back even if
        // trackClick throws. The exception still propagates to the caller.
        val previousPageTrackInfo = tracker.getPageTrackInfo()
        tracker.setPageTrackInfo(UTPageTrackInfo(pageName))
        try {
            tracker.trackClick(eventId, params)
        } finally {
            tracker.setPageTrackInfo(previousPageTrackInfo)
        }
    }

    /**
     * A Map<String, String> is accepted where Map<String, String?> is expected because Map is
     * covariant in its value type.
     */
    fun trackClickEvent(
        eventId: String,
        params: Map<String, String>,
    ) {
        publishEvent(eventId, params)
    }

    /**
     * Has the same handler-then-UT flow as publishEvent, but reports through trackExposure.
     */
    private fun sendEvent(eventId: String, params: Map<String, String?>) {
        trackHandler?.let {
            it(eventId, params)
            return
        }
        val tracker = UtTrackManager
        val previousPageTrackInfo = tracker.getPageTrackInfo()
        tracker.setPageTrackInfo(UTPageTrackInfo(pageName))
        try {
            tracker.trackExposure(eventId, params)
        } finally {
            tracker.setPageTrackInfo(previousPageTrackInfo)
        }
    }

    /**
     * Has the same handler-then-UT flow, but reports through trackCustom. Most events in this
     * object are sent this way.
     */
    internal fun forwardEvent(
        eventId: String,
        params: Map<String, String?>,
    ) {
        trackHandler?.let {
            it(eventId, params)
            return
        }
        val tracker = UtTrackManager
        val previousPageTrackInfo = tracker.getPageTrackInfo()
        tracker.setPageTrackInfo(UTPageTrackInfo(pageName))
        try {
            tracker.trackCustom(eventId, params)
        } finally {
            tracker.setPageTrackInfo(previousPageTrackInfo)
        }
    }

    /**
     * A public entry point for callers that send custom event ids with non-null values.
     */
    fun trackCustomEvent(
        eventId: String,
        params: Map<String, String>,
    ) {
        forwardEvent(eventId, params)
    }

    /**
     * The when has no else branch, so it must cover every AgentInstallError constant. A newly
     * added constant stops compilation until it is placed in a group here.
     */
    private fun errorTypeOf(error: AgentInstallError): String = when (error) {
        AgentInstallError.MISSING_AGENT_ID,
        AgentInstallError.AGENT_NOT_FOUND,
        AgentInstallError.AGENT_REFRESH_FAILED,
        AgentInstallError.AGENT_OPEN_FAILED,
        -> "agent_switch"
        AgentInstallError.LOGIN_REQUIRED -> "account"
        AgentInstallError.VPS_NOT_READY -> "connection"
        AgentInstallError.INSTALL_FAILED,
        AgentInstallError.INSTALL_CANCELLED,
        AgentInstallError.INSTALL_INTERRUPTED,
        AgentInstallError.ACTION_REQUIRED_UNSUPPORTED,
        AgentInstallError.UNKNOWN_INSTALL_STATE,
        AgentInstallError.START_FAILED,
        AgentInstallError.STATUS_FAILED,
        AgentInstallError.STATUS_TIMEOUT,
        -> "install_job"
    }

    /**
     * Unlike the senders, this ignores trackHandler and always swaps the UT page info. Any events
     * tracked inside block are attributed to pageName. The earlier info is restored afterwards,
     * even if block throws.
     */
    fun runWithPageTrack(block: () -> Unit) {
        val tracker = UtTrackManager
        val previousPageTrackInfo = tracker.getPageTrackInfo()
        tracker.setPageTrackInfo(UTPageTrackInfo(pageName))
        try {
            block()
        } finally {
            tracker.setPageTrackInfo(previousPageTrackInfo)
        }
    }
}
