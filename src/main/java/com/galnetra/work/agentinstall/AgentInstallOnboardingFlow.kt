/*
 * Keeps a single onboarding flow in top-level state that every function here shares. The state
 * machine gives the stage, the job references hold the running coroutines, and the other fields
 * carry the attribution, offer, hero prefetch and install-attempt bookkeeping. Every coroutine
 * runs in scope on the main dispatcher. After each state change, invokeRefreshUi turns the current
 * state into the offer sheet or the status banner. invokeResetAllState ends a flow from any point
 * and is also the first step of every new one.
 */
package com.galnetra.work.agentinstall

import android.alibaba.member.authlife.AuthLifecycleListener
import android.alibaba.member.base.MemberInterface
import android.app.Activity
import android.nirvana.core.bus.route.RouteConfig
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.alibaba.android.sourcingbase.SourcingBase
import com.galnetra.android.app.R
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.RemoteControlManager
import com.galnetra.work.sdk.aichat.remote.model.AgentHubInstallJobSnapshotParser
import com.galnetra.work.sdk.aichat.remote.model.AgentInstallTargetMeta
import com.galnetra.work.sdk.aichat.remote.model.PluginInstallSnapshotParser
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandOutcome
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import unnamed.AgentInstallAttribution
import unnamed.AgentInstallScanLoginDecider
import unnamed.AgentOffer
import unnamed.AgentOfferMapper
import unnamed.DeviceIdentity
import unnamed.RequestContext
import unnamed.SessionHolder

/*
 * The agent-install onboarding flow that AccioWorkAgentInstallEntry runs and its task pieces
 * (queryCampaignIfPossibleTask, startInstallationIfReadyTask, renderHero*, retryPendingAgentOpenTask,
 * cancelOfferFeedback) read: one flow at a time, on the main thread. An attribution (a scanned or
 * opened link with a src) asks the onboarding active API for an offer once signed in; the offer is
 * shown in AgentInstallOfferDialog once its hero ratio is known (or after two seconds); installing
 * waits for the cloud sandbox link, sends the install command over it and follows the job with the
 * status banner until the agent can be opened.
 */

/** How long the install waits for the cloud sandbox link before failing with VPS_NOT_READY. */
internal const val VPS_WAIT_MS = 60_000L

/** Gap between two install-status queries. */
internal const val STATUS_POLL_MS = 1_500L

/** An install job that has not ended after this long fails with STATUS_TIMEOUT. */
internal const val STATUS_TIMEOUT_MS = 5 * 60_000L

/**
 * Sends campaign and offer feedback for invokeSendFeedback and invokeSendOfferFeedback.
 */
internal val repository = AgentInstallOnboardingRepository()
/**
 * The one record of the flow's stage. invokeRefreshUi, the install loop and
 * invokeGetCurrentCampaign all read it again after each change rather than keeping copies.
 */
internal val stateMachine = AgentInstallStateMachine()
/**
 * Shown while the flow waits for the sandbox, starts or installs, and once the agent is installed.
 * It is dismissed on Failed, WaitingForLogin and reset.
 */
internal val statusBanner = AgentInstallStatusBanner()

/** Attempts of the active query per (src, device, account): acquire, back off, release. */
internal val heroResolver = AgentInstallRequestLimiter()
/**
 * With SupervisorJob, one failing child does not cancel the scope or its other jobs. The Main
 * dispatcher keeps every read and write of the fields below on the main thread.
 */
internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

/**
 * A fresh UUID for each invokeStartFlow, passed to every tracking event so that all events of one
 * flow share it.
 */
internal var flowId: String = ""
/**
 * Held weakly so a finished page is not kept alive; each UI step returns early once get() gives
 * null.
 */
internal var hostActivity: WeakReference<Activity>? = null
internal var pendingAttribution: AgentInstallAttribution? = null
internal var pendingOffer: AgentOffer? = null
/**
 * Set when sign-in is opened for the link and passed to the login decider, so sign-in is presented
 * at most once per flow; reset clears it.
 */
internal var loginPresentationRequested = false
internal var isFlowActive = false
internal var lastError: AgentInstallError? = null

/**
 * Each ref is checked with isActive so a second copy of that job is not started.
 * invokeResetAllState cancels the first four but not retryJobRef; retryPendingAgentOpen cancels
 * its own predecessor instead.
 */
internal var heroJobRef: Job? = null
internal var queryJobRef: Job? = null
internal var scanJobRef: Job? = null
internal var installJobRef: Job? = null
internal var retryJobRef: Job? = null

/**
 * Set just before the active-query job is launched.
 */
internal var lookupStartedAt = 0L
/**
 * Replaced by a new, unresolved prefetch whenever the offer's image URL changes, and by an empty
 * one on reset.
 */
internal var heroPrefetch = HeroPrefetch()

/**
 * The install tracking events measure elapsedMs from this value.
 */
internal var installStartedAt = 0L
internal val timer = AgentInstallStatusTimer()
/**
 * Makes invokeOnInstallEnded report the end of an attempt only once, however often it runs.
 */
internal var terminalReported = false
internal var terminalFeedbackSent = false
internal var terminalSeen = false
/**
 * Part of the install requestKey ("<campaignId>:<pageSessionId>"), and also sent as
 * installAttemptId.
 */
internal var pageSessionId: String = ""
/**
 * Raised each time the sandbox link is ready and an install begins, and sent as retryOrdinal; the
 * second attempt reports 2.
 */
internal var attemptCount = 0

/**
 * The sheet on screen, kept so reset can dismiss it. Both dialog callbacks clear it before they
 * act.
 */
private var offerDialog: AgentInstallOfferDialog? = null
/**
 * Never cleared here, so the auth listener is registered once for the life of the process, not
 * once per flow.
 */
private var authListenerAdded = false

/** The hero image of the offer being prepared: the URL asked for and, once known, its ratio. */
internal data class HeroPrefetch(
    val requestedUrl: String? = null,
    val isResolved: Boolean = false,
    val ratio: String? = null,
) {
    /**
     * Keeps requestedUrl and marks the prefetch resolved even for a null ratio, so a failed ratio
     * lookup still lets the sheet open.
     */
    fun resolve(ratio: String?): HeroPrefetch = copy(isResolved = true, ratio = ratio)
}

/** The install job's deadline, counted from the install start. */
internal class AgentInstallStatusTimer {
    private var startedAt = 0L

    fun start(installStartedAt: Long) {
        startedAt = installStartedAt
    }

    /**
     * Uses elapsedRealtime, so changes to the wall clock do not move the deadline. A start at
     * 10,000 ms expires once the clock passes 310,000 ms.
     */
    fun isExpired(): Boolean = SystemClock.elapsedRealtime() - startedAt > STATUS_TIMEOUT_MS
}

/** Takes a new attribution: the previous flow is dropped and the offer is asked for once signed in. */
internal fun invokeStartFlow(activity: Activity, attribution: AgentInstallAttribution, entry: String) {
    // Resetting first cancels the previous flow's jobs and closes its sheet and banner before the
    // new flow's fields are set.
    invokeResetAllState()
    hostActivity = WeakReference(activity)
    flowId = UUID.randomUUID().toString()
    isFlowActive = true
    pendingAttribution = attribution
    // The attribution is also saved through the store. It is cleared there when the limiter gives
    // up on it.
    AgentInstallPendingAttributionStore(activity).save(attribution)
    AgentInstallOnboardingTracker.trackAttrReceived(attribution.src, entry, attribution.needlogin)
    addAuthListener()
    invokeApplyLoginDecision()
}

/** Queries now when signed in; otherwise opens sign-in once if the link asks for it, or waits. */
internal fun invokeApplyLoginDecision() {
    val attribution = pendingAttribution
    // The decision weighs sign-in state, whether an attribution is pending, whether sign-in was
    // already presented, and the link's needlogin flag.
    val decision = AgentInstallScanLoginDecider.decide(
        isLoggedIn = MemberInterface.getInstance().isLoggedIn,
        hasPendingAttribution = attribution != null,
        loginPresentationRequested = loginPresentationRequested,
        needlogin = attribution?.needlogin == true,
    )
    when (decision) {
        AgentInstallScanLoginDecision.QUERY_CAMPAIGN -> invokeQueryCampaignIfPossible()
        AgentInstallScanLoginDecision.PRESENT_LOGIN -> {
            // Recorded before sign-in opens, so the next decision knows it was already presented.
            loginPresentationRequested = true
            MemberInterface.getInstance().startLogin(Bundle().apply { putString("scene", "agentInstall") })
        }
        // Nothing is done here; after a successful login, the auth listener runs the decision
        // again.
        AgentInstallScanLoginDecision.WAIT_FOR_LOGIN,
        AgentInstallScanLoginDecision.IDLE -> Unit
    }
}

private fun addAuthListener() {
    if (authListenerAdded) return
    authListenerAdded = true
    MemberInterface.getInstance().addAuthLifecycleListener(object : AuthLifecycleListener {
        override fun onAccountLogin(aliId: String?, loginId: String?, isLoginSuccess: Boolean) {
            // Failed logins are ignored; only a successful one moves the flow on.
            if (!isLoginSuccess) return
            // Posts to the main looper, where the rest of the flow's state is read and written.
            Handler(Looper.getMainLooper()).post {
                stateMachine.logIn()
                // With a pending attribution, the decision runs again and now queries. Otherwise
                // only the UI is re-rendered, for example for an install that was waiting for
                // login.
                if (pendingAttribution != null) {
                    invokeApplyLoginDecision()
                } else {
                    invokeRefreshUi()
                }
            }
        }

        override fun onAccountLogout(aliId: String?, loginId: String?) {
            Handler(Looper.getMainLooper()).post { stateMachine.logOut() }
        }

        override fun onRefreshAccessToken(aliId: String?, loginId: String?, accessToken: String?, isSuccess: Boolean) {}

        override fun onPostAccountLoadFinished(isSuccess: Boolean) {}
    })
}

/** Starts the active query for the pending attribution while the limiter allows another attempt. */
internal fun invokeQueryCampaignIfPossible() {
    val activity = hostActivity?.get() ?: return
    val attribution = pendingAttribution ?: return
    // Only one lookup runs at a time: this returns while the hero job or the query job is still
    // active.
    if (heroJobRef?.isActive == true || queryJobRef?.isActive == true) return
    // A blank account id stops here; for example "  " trims to empty, and the attribution stays
    // pending for a later call.
    val accountId = SessionHolder.current().accountId?.trim()?.takeIf { it.isNotEmpty() } ?: return
    val requestContext = RequestContext(
        src = attribution.src,
        deviceId = DeviceIdentity.getUtdid().orEmpty(),
        accioId = accountId,
        appVersion = SourcingBase.getInstance().runtimeContext?.versionName.orEmpty(),
    )
    // The limiter counts attempts per src, device and account. Retry launches the query, InFlight
    // does nothing, and Exhausted drops the attribution and its stored copy so it is not tried
    // again.
    when (val decision = heroResolver.acquireRequest(requestContext.src, requestContext.deviceId, requestContext.accioId)) {
        is AgentInstallActiveRequestDecision.Retry -> {
            lookupStartedAt = SystemClock.elapsedRealtime()
            heroJobRef = scope.launch {
                queryCampaignIfPossibleTask(requestContext, accountId, attribution, activity, decision)
            }
        }
        AgentInstallActiveRequestDecision.InFlight -> Unit
        AgentInstallActiveRequestDecision.Exhausted -> {
            AgentInstallOnboardingTracker.trackAttrDropped(attribution.src, AgentInstallOnboardingTracker.scanSrc, "active_exhausted")
            AgentInstallPendingAttributionStore(activity).clear()
            pendingAttribution = null
        }
    }
}

/**
 * Milliseconds since a value taken from the same elapsedRealtime clock.
 */
internal fun invokeElapsedSince(startedAt: Long): Long = SystemClock.elapsedRealtime() - startedAt

/** Shows what the flow is at: the offer sheet once its hero is ready, then the status banner. */
internal fun invokeRefreshUi() {
    val activity = hostActivity?.get() ?: return
    val offer = pendingOffer
    // An offer opens only from Idle; an offer that arrives while another campaign is in progress
    // stays pending.
    if (offer != null && stateMachine.state is AgentInstallState.Idle) {
        val campaign = AgentOfferMapper.toCampaign(offer)
        // An offer that maps to no campaign is dropped, and no sheet opens.
        if (campaign == null) {
            pendingOffer = null
            return
        }
        // A new image URL starts a prefetch. The delay job and the ratio callback each get that
        // URL so a late answer for an older image can be told apart. Nothing is shown yet.
        if (heroPrefetch.requestedUrl != campaign.imageUrl) {
            heroPrefetch = HeroPrefetch(requestedUrl = campaign.imageUrl)
            scanJobRef?.cancel()
            scanJobRef = scope.launch { renderHeroAfterDelay(requestedUrl = campaign.imageUrl) }
            AgentInstallOfferDialog.resolveHeroRatio(campaign) { ratio ->
                renderHeroIfCurrent(requestedUrl = campaign.imageUrl, ratio = ratio)
            }
            return
        }
        // Same URL, but the ratio is not known yet: keep waiting for one of the two paths above.
        if (!heroPrefetch.isResolved) return
        // The ratio is known, so the delay job is no longer needed. pendingOffer is cleared before
        // start, so the sheet opens once.
        scanJobRef?.cancel()
        scanJobRef = null
        pendingOffer = null
        stateMachine.start(campaign)
        showOfferDialog(activity, offer, campaign)
        return
    }
    // With no offer to show, the banner follows the state: installing for the three in-progress
    // states, installed on success, dismissed on failure or while waiting for login.
    when (val state = stateMachine.state) {
        is AgentInstallState.WaitingForVps -> statusBanner.showInstalling(activity, installingMessage(activity, state.campaign))
        is AgentInstallState.Starting -> statusBanner.showInstalling(activity, installingMessage(activity, state.campaign))
        is AgentInstallState.Installing -> statusBanner.showInstalling(activity, installingMessage(activity, state.campaign))
        is AgentInstallState.Succeeded -> invokeShowInstalledStatus(campaign = state.campaign)
        is AgentInstallState.Failed,
        is AgentInstallState.WaitingForLogin -> statusBanner.dismiss()
        is AgentInstallState.Offered,
        AgentInstallState.Idle -> Unit
    }
}

private fun installingMessage(activity: Activity, campaign: AgentInstallCampaign): String =
    activity.getString(R.string.work_agent_install_installing, campaign.title)

private fun showOfferDialog(activity: Activity, offer: AgentOffer, campaign: AgentInstallCampaign) {
    // A page that is going away cannot show the sheet, so the campaign that was just started is
    // reset to Idle.
    if (activity.isFinishing || activity.isDestroyed) {
        stateMachine.reset()
        return
    }
    val isLoggedIn = MemberInterface.getInstance().isLoggedIn
    // On install, the login state is applied first. If that leaves the flow waiting for login,
    // sign-in opens. The UI is then refreshed, and an install is tried, which does nothing unless
    // the state is WaitingForVps.
    val dialog = AgentInstallOfferDialog(
        hostActivity = activity,
        offer = campaign,
        actionText = campaign.actionText,
        heroAspectRatio = heroPrefetch.ratio,
        onInstall = {
            offerDialog = null
            AgentInstallOnboardingTracker.trackCtaClicked(flowId, offer, MemberInterface.getInstance().isLoggedIn)
            stateMachine.applyLoginState(MemberInterface.getInstance().isLoggedIn)
            if (stateMachine.state is AgentInstallState.WaitingForLogin) {
                MemberInterface.getInstance().startLogin(Bundle().apply { putString("scene", "agentInstall") })
            }
            invokeRefreshUi()
            invokeStartInstallationIfReady()
        },
        onClose = {
            offerDialog = null
            AgentInstallOnboardingTracker.trackCloseClicked(flowId, offer)
            scope.launch { cancelOfferFeedback(offer) }
            invokeResetAllState()
        },
    )
    offerDialog = dialog
    dialog.show()
    // Exposure is tracked only after show() has been called.
    AgentInstallOnboardingTracker.trackModalExposed(flowId, offer, isLoggedIn)
}

/** Once the flow waits for the sandbox: waits for its link, then starts the install. */
internal fun invokeStartInstallationIfReady() {
    // Only the WaitingForVps state can start an install, and only one install job runs at a time.
    if (stateMachine.state !is AgentInstallState.WaitingForVps) return
    if (installJobRef?.isActive == true) return
    installJobRef = scope.launch {
        // If the link is not ready, the failure is reported right here rather than through
        // invokeOnInstallEnded, so terminalReported is not set. The campaign is read before
        // failInstall changes the state.
        if (awaitVpsLink() == null) {
            lastError = AgentInstallError.VPS_NOT_READY
            val campaign = invokeGetCurrentCampaign()
            stateMachine.failInstall(AgentInstallError.VPS_NOT_READY)
            campaign?.let { invokeReportInstallFailure(campaign = it, reason = AgentInstallError.VPS_NOT_READY) }
            invokeRefreshUi()
            return@launch
        }
        // Attempts are counted only once the link is ready, so a link time-out adds none.
        attemptCount += 1
        startInstallationIfReadyTask()
    }
}

/** The sandbox's manager once its link is connected; null if the Work runtime is not started or the link stays down. */
private suspend fun awaitVpsLink(): RemoteControlManager? {
    // An uninitialised runtime returns null at once, which has the same effect as a time-out.
    if (!AccioWorkRuntime.initialized) return null
    val manager = AccioWorkRuntime.getManagerForLink(RcLinkType.VPS)
    // first suspends until a Connected state is emitted. withTimeoutOrNull returns null once the
    // 60 s from VPS_WAIT_MS have passed.
    return withTimeoutOrNull(VPS_WAIT_MS) {
        manager.getConnectionState().first { it is WsConnectionState.Connected }
        manager
    }
}

/** Sends the install command for the waiting campaign and follows its job to the end. */
internal suspend fun invokeInstallCurrentCampaign() {
    // Does nothing unless the flow is waiting for the sandbox.
    val campaign = (stateMachine.state as? AgentInstallState.WaitingForVps)?.campaign ?: return
    val manager = AccioWorkRuntime.getManagerForLink(RcLinkType.VPS)
    // Marked as submitted before the command is sent, so the banner shows the install starting.
    stateMachine.markSubmitted()
    invokeRefreshUi()
    // With campaign "c1" and session "p9", the key is "c1:p9".
    val requestKey = "${campaign.campaignId}:$pageSessionId"
    val locale = Locale.getDefault().toLanguageTag()
    val action = campaign.action
    // Command errors become a null outcome and so lead to START_FAILED. A CancellationException is
    // rethrown, so a reset stops this coroutine instead of being reported as a failure.
    val outcome = runCatching {
        when {
            action is AgentInstallAction.Plugin -> manager.startPluginInstallOutcome(
                pluginCode = action.pluginCode,
                requestKey = requestKey,
                campaignId = campaign.campaignId,
                src = campaign.requestSourceId,
                locale = locale,
                flowId = flowId,
                installAttemptId = pageSessionId,
            )
            // An agent action with a blank packageCode falls through to the else branch, gives
            // null and fails with START_FAILED.
            action is AgentInstallAction.Agent && !action.packageCode.isNullOrBlank() -> manager.sendAgentInstallStart(
                packageCode = action.packageCode,
                requestKey = requestKey,
                versionNo = action.versionNo,
                campaignId = campaign.campaignId,
                src = campaign.requestSourceId,
                locale = locale,
                targetAgent = action.target?.let { AgentInstallTargetMeta(it.id, it.name, it.agentType, it.version) },
                flowId = flowId,
                installAttemptId = pageSessionId,
                retryFailedJob = null,
            )
            else -> null
        }
    }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    // A successful answer whose snapshot cannot be applied also counts as START_FAILED.
    if (outcome !is RemoteCommandOutcome.Success || !applySnapshot(action, outcome)) {
        invokeFailInstall(campaign, AgentInstallError.START_FAILED)
        return
    }
    // Each applied snapshot moves the state on. The loop ends as soon as the state is neither
    // Starting nor Installing.
    while (stateMachine.state is AgentInstallState.Starting || stateMachine.state is AgentInstallState.Installing) {
        invokeRefreshUi()
        // The deadline is checked before each wait, so a job that is still running after five
        // minutes fails with STATUS_TIMEOUT.
        if (timer.isExpired()) {
            invokeFailInstall(campaign, AgentInstallError.STATUS_TIMEOUT)
            return
        }
        delay(STATUS_POLL_MS)
        // Still Starting, with no job id, ends polling. invokeOnInstallEnded then reports only a
        // Succeeded or Failed state.
        val jobId = (stateMachine.state as? AgentInstallState.Installing)?.jobId ?: break
        // The status params refuse a job id that is not a UUID.
        val status = runCatching {
            if (action is AgentInstallAction.Plugin) {
                manager.getPluginInstallStatusOutcome(jobId)
            } else {
                manager.getAgentInstallStatusOutcome(jobId)
            }
        }.getOrNull()
        // An error answer or a snapshot that cannot be applied fails with STATUS_FAILED.
        if (status !is RemoteCommandOutcome.Success || !applySnapshot(action, status)) {
            invokeFailInstall(campaign, AgentInstallError.STATUS_FAILED)
            return
        }
    }
    invokeOnInstallEnded(campaign)
}

/** Applies a job snapshot the command answered with; false when the answer holds none. */
private fun applySnapshot(action: AgentInstallAction, outcome: RemoteCommandOutcome.Success): Boolean {
    // Parse or apply exceptions are caught by runCatching and give false.
    val result = outcome.response.data?.result
    return runCatching {
        if (action is AgentInstallAction.Plugin) {
            stateMachine.applyPluginSnapshot(PluginInstallSnapshotParser.parse(result))
        } else {
            stateMachine.applyHubSnapshot(AgentHubInstallJobSnapshotParser.parse(result))
        }
    }.isSuccess
}

private fun invokeFailInstall(campaign: AgentInstallCampaign, error: AgentInstallError) {
    // lastError is set before the state machine moves to Failed.
    lastError = error
    stateMachine.failInstall(error)
    invokeOnInstallEnded(campaign)
}

/** Reports the job's end once per attempt and shows it. */
private fun invokeOnInstallEnded(campaign: AgentInstallCampaign) {
    val state = stateMachine.state
    // The UI is refreshed on every call, but tracking happens only on the first.
    if (!terminalReported) {
        terminalReported = true
        when (state) {
            is AgentInstallState.Succeeded -> AgentInstallOnboardingTracker.trackInstallSucceeded(
                flowId = flowId,
                campaign = campaign,
                elapsedMs = invokeElapsedSince(installStartedAt),
                installAttemptId = pageSessionId,
                retryOrdinal = attemptCount,
            )
            is AgentInstallState.Failed -> invokeReportInstallFailure(campaign = campaign, reason = state.error)
            else -> Unit
        }
    }
    invokeRefreshUi()
}

internal fun invokeReportInstallFailure(campaign: AgentInstallCampaign, reason: AgentInstallError) {
    // The error code and retryable flag come from the Failed state; both are null in any other
    // state.
    val failed = stateMachine.state as? AgentInstallState.Failed
    AgentInstallOnboardingTracker.trackInstallFailed(
        flowId = flowId,
        campaign = campaign,
        elapsedMs = invokeElapsedSince(installStartedAt),
        error = reason,
        vpsErrorCode = failed?.errorCode,
        retryable = failed?.retryable,
        installAttemptId = pageSessionId,
        retryOrdinal = attemptCount,
    )
}

/** The installed banner: with "Try now" when the campaign opens its agent after installing. */
internal fun invokeShowInstalledStatus(campaign: AgentInstallCampaign) {
    val activity = hostActivity?.get() ?: return
    val message = activity.getString(R.string.work_agent_install_installed, campaign.title)
    val onClose = {
        statusBanner.dismiss()
        invokeResetAllState()
    }
    // Campaigns that open their agent get the banner with the retry action; the others get a plain
    // done banner. Closing either one dismisses the banner and resets the flow.
    if (AgentInstallChecks.hasOpenAgentAction(campaign)) {
        statusBanner.showInstalled(activity, message, showInstalledStatusRetry, onClose)
    } else {
        statusBanner.showInstalledDone(activity, message, onClose)
    }
}

/**
 * Idle is the only state with no campaign.
 */
internal fun invokeGetCurrentCampaign(): AgentInstallCampaign? = when (val state = stateMachine.state) {
    is AgentInstallState.Offered -> state.campaign
    is AgentInstallState.WaitingForLogin -> state.campaign
    is AgentInstallState.WaitingForVps -> state.campaign
    is AgentInstallState.Starting -> state.campaign
    is AgentInstallState.Installing -> state.campaign
    is AgentInstallState.Succeeded -> state.campaign
    is AgentInstallState.Failed -> state.campaign
    AgentInstallState.Idle -> null
}

/** Agent packages are installed into the sandbox, whose catalog must list the agent before it opens. */
internal fun invokeShouldUseRemoteInstall(campaign: AgentInstallCampaign): Boolean = campaign.hasNonBlankAgentValue

/** Opens the chat with the installed agent on the sandbox link. */
internal fun invokeOpenAgent(agentId: String, campaign: AgentInstallCampaign): Boolean {
    // Returns false without jumping when the page is gone, finishing or destroyed.
    val activity = hostActivity?.get()?.takeUnless { it.isFinishing || it.isDestroyed } ?: return false
    RouteConfig.getInstance().router.jumpPage(activity, "enalibaba://aiChat?linkType=vps&agentId=$agentId")
    return true
}

/** Opens the agent only once the sandbox's catalog lists it. */
internal fun invokeAttemptOpenAgent(agentId: String, campaign: AgentInstallCampaign): Boolean {
    // Checks the current value of the sandbox's agent list. An unlisted id records AGENT_NOT_FOUND
    // and returns false without jumping.
    val listed = AccioWorkRuntime.getAgentsFlowFor(RcLinkType.VPS).value.any { it.id == agentId }
    if (!listed) {
        lastError = AgentInstallError.AGENT_NOT_FOUND
        return false
    }
    return invokeOpenAgent(agentId = agentId, campaign = campaign)
}

internal fun invokeOnCampaignReady(campaign: AgentInstallCampaign) {
    // The switch is tracked first, and then the whole flow is reset.
    AgentInstallOnboardingTracker.trackSwitchSucceeded(
        flowId = flowId,
        campaign = campaign,
        elapsedMs = invokeElapsedSince(installStartedAt),
        installAttemptId = pageSessionId,
        retryOrdinal = attemptCount,
    )
    invokeResetAllState()
}

internal fun invokeSendFeedback(campaign: AgentInstallCampaign, action: AgentInstallFeedbackAction) {
    // Launched without being stored in a job ref, so a reset does not cancel the feedback.
    scope.launch { repository.submitCampaignFeedback(campaign, action) }
}

/**
 * Runs in the caller's coroutine; the close handler launches it in scope before resetting.
 */
internal suspend fun invokeSendOfferFeedback(offer: AgentOffer, action: AgentInstallFeedbackAction) {
    repository.submitOfferFeedback(offer, action)
}

/** Drops the flow: jobs, offer, sheet, banner and state machine. */
internal fun invokeResetAllState() {
    // retryJobRef is not in this list, so a pending agent-open retry outlives the reset.
    for (job in listOf(heroJobRef, queryJobRef, scanJobRef, installJobRef)) job?.cancel()
    heroJobRef = null
    queryJobRef = null
    scanJobRef = null
    installJobRef = null
    pendingAttribution = null
    pendingOffer = null
    loginPresentationRequested = false
    isFlowActive = false
    lastError = null
    heroPrefetch = HeroPrefetch()
    // The sheet and banner are closed before the state machine returns to Idle.
    offerDialog?.dismiss()
    offerDialog = null
    statusBanner.dismiss()
    stateMachine.reset()
}
