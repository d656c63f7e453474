/*
 * Tracks one install campaign through a forward flow. start offers it, the login calls move it to
 * WaitingForLogin or WaitingForVps, markSubmitted moves it to Starting, and hub or plugin job
 * snapshots advance it to Installing, Succeeded or Failed. Each transition first checks the
 * current state and returns unchanged when it does not match, so calls that arrive out of order
 * are ignored. The campaign is carried from state to state, and reset returns the machine to Idle.
 */
package com.galnetra.work.agentinstall

import com.galnetra.work.sdk.aichat.remote.model.AgentHubInstallJobSnapshot
import com.galnetra.work.sdk.aichat.remote.model.PluginInstallSnapshot

internal class AgentInstallStateMachine {
  /**
   * Callers can read the state, but only the transition methods below change it.
   */
  var state: AgentInstallState = AgentInstallState.Idle
    private set

  /**
   * Replaces any current state, including an install in progress, with a fresh offer.
   */
  fun start(campaign: AgentInstallCampaign) {
    state = AgentInstallState.Offered(campaign)
  }

  /**
   * Acts only on Offered; loggedIn true skips WaitingForLogin and goes straight to WaitingForVps.
   */
  fun applyLoginState(loggedIn: Boolean) {
    when (val current = state) {
      is AgentInstallState.Offered -> {
        // An Offered state without a campaign is left as it is.
        val campaign = current.campaign ?: return
        state =
          if (loggedIn) {
            AgentInstallState.WaitingForVps(campaign)
          } else {
            AgentInstallState.WaitingForLogin(campaign)
          }
      }
      else -> Unit
    }
  }

  /**
   * Moves WaitingForLogin back to Offered; every other state is left unchanged.
   */
  fun logOut() {
    val current = state as? AgentInstallState.WaitingForLogin ?: return
    val campaign = current.campaign ?: return
    state = AgentInstallState.Offered(campaign)
  }

  /**
   * Uses the same guard as logOut but moves forward to WaitingForVps.
   */
  fun logIn() {
    val current = state as? AgentInstallState.WaitingForLogin ?: return
    val campaign = current.campaign ?: return
    state = AgentInstallState.WaitingForVps(campaign)
  }

  /**
   * Only WaitingForVps advances to Starting, so snapshots that arrive before this call find no
   * matching state and are dropped.
   */
  fun markSubmitted() {
    val current = state as? AgentInstallState.WaitingForVps ?: return
    val campaign = current.campaign ?: return
    state = AgentInstallState.Starting(campaign)
  }

  fun applyHubSnapshot(snapshot: AgentHubInstallJobSnapshot) {
    // Snapshots apply only while Starting or Installing, so a poll that arrives after Succeeded or
    // Failed cannot overwrite the result.
    val campaign =
      when (val current = state) {
        is AgentInstallState.Starting -> current.campaign
        is AgentInstallState.Installing -> current.campaign
        else -> return
      }
    // Both queued and running become Installing, and each snapshot replaces the job id, progress
    // and step. A succeeded snapshot with a null or blank agentId, such as " ", fails with
    // MISSING_AGENT_ID. A null error gives retryable false, and an unrecognised state string fails
    // with UNKNOWN_INSTALL_STATE.
    state =
      when (snapshot.state) {
        "queued", "running" ->
          AgentInstallState.Installing(
            campaign = campaign,
            jobId = snapshot.jobId,
            progress = snapshot.progress,
            currentStep = snapshot.currentStep,
          )
        "succeeded" ->
          snapshot.agentId
            ?.takeUnless(String::isBlank)
            ?.let { agentId ->
              AgentInstallState.Succeeded(campaign, agentId)
            } ?: AgentInstallState.Failed(campaign, AgentInstallError.MISSING_AGENT_ID)
        "failed" ->
          AgentInstallState.Failed(
            campaign = campaign,
            error = AgentInstallError.INSTALL_FAILED,
            errorCode = snapshot.error?.code,
            errorMessage = snapshot.error?.message,
            retryable = snapshot.error?.retryable == true,
          )
        "interrupted" ->
          AgentInstallState.Failed(
            campaign = campaign,
            error = AgentInstallError.INSTALL_INTERRUPTED,
            errorCode = snapshot.error?.code,
            errorMessage = snapshot.error?.message,
            retryable = snapshot.error?.retryable == true,
          )
        else -> AgentInstallState.Failed(campaign, AgentInstallError.UNKNOWN_INSTALL_STATE)
      }
  }

  fun applyPluginSnapshot(snapshot: PluginInstallSnapshot) {
    // Uses the same guard as applyHubSnapshot, so plugin and hub snapshots share one flow.
    val campaign =
      when (val current = state) {
        is AgentInstallState.Starting -> current.campaign
        is AgentInstallState.Installing -> current.campaign
        else -> return
      }
    // Unlike the hub mapping, cancelling still counts as Installing. Success prefers
    // primaryAgentId and otherwise takes the first non-blank createdAgentIds entry; for example,
    // primary "" with created ["", "a2"] yields a2. The cancelled and action_required states end
    // as Failed.
    state =
      when (snapshot.state) {
        "queued", "running", "cancelling" ->
          AgentInstallState.Installing(
            campaign = campaign,
            jobId = snapshot.jobId,
            progress = snapshot.progress,
            currentStep = snapshot.currentStep,
          )
        "succeeded" ->
          (
            snapshot.primaryAgentId
              ?.takeUnless(String::isBlank)
              ?: snapshot.createdAgentIds.orEmpty().firstOrNull(String::isNotBlank)
          )?.let { agentId ->
            AgentInstallState.Succeeded(campaign, agentId)
          } ?: AgentInstallState.Failed(campaign, AgentInstallError.MISSING_AGENT_ID)
        "failed" ->
          AgentInstallState.Failed(
            campaign = campaign,
            error = AgentInstallError.INSTALL_FAILED,
            errorCode = snapshot.error?.code,
            errorMessage = snapshot.error?.message,
            retryable = snapshot.error?.retryable == true,
          )
        "interrupted" ->
          AgentInstallState.Failed(
            campaign = campaign,
            error = AgentInstallError.INSTALL_INTERRUPTED,
            errorCode = snapshot.error?.code,
            errorMessage = snapshot.error?.message,
            retryable = snapshot.error?.retryable == true,
          )
        "cancelled" ->
          AgentInstallState.Failed(
            campaign = campaign,
            error = AgentInstallError.INSTALL_CANCELLED,
            errorCode = snapshot.error?.code,
            errorMessage = snapshot.error?.message,
            retryable = snapshot.error?.retryable == true,
          )
        "action_required" ->
          AgentInstallState.Failed(campaign, AgentInstallError.ACTION_REQUIRED_UNSUPPORTED)
        else ->
          AgentInstallState.Failed(campaign, AgentInstallError.UNKNOWN_INSTALL_STATE)
      }
  }

  /**
   * Reaches Succeeded directly from Starting without any snapshot and returns whether the
   * transition happened. Unlike the snapshot paths, it does not check agentId for blank.
   */
  fun completeWithAgent(agentId: String): Boolean {
    val current = state as? AgentInstallState.Starting ?: return false
    val campaign = current.campaign ?: return false
    state = AgentInstallState.Succeeded(campaign, agentId)
    return true
  }

  /**
   * Any state not listed, including Idle and an existing Failed, is left unchanged, so the first
   * failure's code and message are kept. A Succeeded install can still be turned into a failure
   * here.
   */
  fun failInstall(error: AgentInstallError) {
    val campaign =
      when (val current = state) {
        is AgentInstallState.Offered -> current.campaign
        is AgentInstallState.WaitingForLogin -> current.campaign
        is AgentInstallState.WaitingForVps -> current.campaign
        is AgentInstallState.Starting -> current.campaign
        is AgentInstallState.Installing -> current.campaign
        is AgentInstallState.Succeeded -> current.campaign
        else -> return
      }
    state = AgentInstallState.Failed(campaign, error)
  }

  /**
   * Runs from any state with no guard, dropping the campaign.
   */
  fun reset() {
    state = AgentInstallState.Idle
  }
}
