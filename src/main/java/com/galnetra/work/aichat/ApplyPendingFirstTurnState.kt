/*
 * Copies one coordinator state onto the chat view model: agent id and agent, active conversation
 * and artifact path, and, when the business step failed, an upload-stage report, an error log and
 * a user-facing error. It runs once per emitted state, and its result decides when collection
 * stops.
 */
package com.galnetra.work.aichat

import com.galnetra.android.app.R
import com.galnetra.work.aichat.route.AIChatRoute
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.FieldCompletionFailedException
import com.galnetra.work.runtime.PendingFirstTurnCoordinator
import com.galnetra.work.session.AgentUnavailableException
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import unnamed.DplLogger
import unnamed.stackTraceToString

/**
 * Applies one pending first-turn state to the view model and returns whether
 * the coordinator is done with this submission.
 */
internal suspend fun AIChatViewModel.applyPendingFirstTurnState(
    state: PendingFirstTurnCoordinator.State,
    pendingRoute: AIChatRoute?,
    content: String,
    workspacePath: String?,
): Boolean {
    val selectedAgent = state.resolvedAgent
    // With a pending route, a non-blank resolved id is recorded first; if the state also carries a
    // resolved agent, the branch below overwrites it with that agent's id.
    if (pendingRoute != null) {
        state.resolvedAgentId?.takeIf { it.isNotBlank() }?.let { resolvedId ->
            setLastContent(resolvedId)
            agentIdFlow.value = resolvedId
        }
    }
    when {
        selectedAgent != null -> {
            setLastContent(selectedAgent.id)
            agentIdFlow.value = selectedAgent.id
            setAgent(selectedAgent)
            _agentState.value = selectedAgent
        }
        // The gateway fallback for the VPS link runs only when there is neither a resolved agent
        // nor a pending route; with a route but no agent, this when does nothing.
        pendingRoute == null -> {
            sessionGateway.resolveAgentId(RcLinkType.VPS)?.let { agentId ->
                setLastContent(agentId)
                agentIdFlow.value = agentId
                finishStreaming()
            }
        }
    }
    // Switches only when the official id differs from activeCid, so repeated states carrying the
    // same id do not switch again.
    state.officialConversationId
        ?.takeUnless { it == activeCid }
        ?.let { conversationId ->
            switchConversation(conversationId, true)
            // The state's workspace path wins over the caller's.
            setArtifactPath(state.workspacePath ?: workspacePath)
        }

    if (state.stage == PendingFirstTurnCoordinator.Stage.BUSINESS_FAILED) {
        reportUploadStage(
            content = content,
            stage = when (state.error) {
                is AgentUnavailableException -> "target_unavailable"
                else -> "launch_precheck_failed"
            },
            errorSource = if (state.error is AgentUnavailableException) "agent" else "precheck",
        )
        DplLogger.logError("AccioWork-AIChatStream", "VPS pending first turn failed\n${state.error?.stackTraceToString().orEmpty()}")
        // A FieldCompletionFailedException shows its own message only if it is non-blank; any
        // other error is described, and a null error falls back to the generic create-failed
        // string.
        error.value = when (val err = state.error) {
            is AgentUnavailableException -> AccioWorkRuntime.instance.getLocalizedString(R.string.work_cloud_agent_unavailable)
            is FieldCompletionFailedException ->
                err.displayMessage?.takeIf { it.isNotBlank() }
                    ?: AccioWorkRuntime.instance.getLocalizedString(R.string.work_conversation_create_failed_no_id)

            else -> err?.let { AccioWorkRuntime.instance.describeError(it) }
                ?: AccioWorkRuntime.instance.getLocalizedString(R.string.work_conversation_create_failed_no_id)
        }
    }
    return state.isTerminal
}
