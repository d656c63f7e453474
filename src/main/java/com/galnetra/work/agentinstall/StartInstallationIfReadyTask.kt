/*
 * Starts installing the campaign held by the WaitingForVps state once the signed-in account is
 * confirmed to match the campaign's requesting account. A waiting campaign gets a start time, a
 * started timer, cleared terminal flags and a fresh attempt id for tracking. Any failure other
 * than cancellation marks the install START_FAILED.
 */
package com.galnetra.work.agentinstall

import android.os.SystemClock
import java.util.UUID
import kotlinx.coroutines.CancellationException
import unnamed.AccountIdMatcher
import unnamed.SessionHolder

internal suspend fun startInstallationIfReadyTask() {
    try {
        val currentState = stateMachine.state
        val waitingCampaign = (currentState as? AgentInstallState.WaitingForVps)?.campaign
        if (waitingCampaign != null) {
            installStartedAt = SystemClock.elapsedRealtime()
            timer.start(
                installStartedAt = installStartedAt,
            )
            // Clearing these flags lets terminal reporting and feedback happen again for this
            // attempt.
            terminalReported = false
            terminalFeedbackSent = false
            terminalSeen = false
            pageSessionId = UUID.randomUUID().toString()
            AgentInstallOnboardingTracker.trackInstallStarted(
                flowId = flowId,
                campaign = waitingCampaign,
                installAttemptId = pageSessionId,
                retryOrdinal = attemptCount,
            )
        }
        // Any state other than WaitingForVps gives a null campaign, which also fails as
        // LOGIN_REQUIRED.
        val matchesRequestAccount = waitingCampaign != null &&
            AccountIdMatcher.matchesAccountId(
                expectedAccountId = waitingCampaign.requestContext.accioId,
                currentAccountId = SessionHolder.current().accountId,
            )
        if (!matchesRequestAccount) {
            stateMachine.failInstall(AgentInstallError.LOGIN_REQUIRED)
            invokeRefreshUi()
            return
        }
        if (AgentInstallChecks.isCampaignComplete(campaign = waitingCampaign) && isFlowActive) {
            isFlowActive = false
            invokeSendFeedback(campaign = waitingCampaign, action = AgentInstallFeedbackAction.COMPLETE)
        }
        invokeInstallCurrentCampaign()
    } catch (exception: CancellationException) {
        throw exception
    } catch (throwable: Throwable) {
        stateMachine.failInstall(AgentInstallError.START_FAILED)
        invokeRefreshUi()
    }
}
