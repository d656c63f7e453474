/*
 * Runs a user's first message in a new conversation before the server has a conversation for it.
 * The message is shown at once under a temporary "pending-" id, and a coroutine then waits for the
 * VPS link, sends the message and moves the local messages to the server's conversation id. submit
 * registers one MutableStateFlow per submission in submissionStates, the background job moves its
 * Stage forward through updateStage, and the entry is removed when the job ends. There are two
 * send paths: with field completion, the frame goes out with no conversation id and the server's
 * ack supplies one; otherwise, or if that frame is rejected while the link is READY, the agent is
 * resolved, a conversation is created and the chat is sent into it. A stop adds the temporary id
 * to stoppedConversationIds, and every step polls it through ensureNotStopped together with
 * account and attribution checks; lock orders cancellation against the points where the job
 * commits a send.
 */
package com.galnetra.work.runtime

import com.galnetra.work.home.AgentHomeSelector
import com.galnetra.work.link.LinkReadinessPhase
import com.galnetra.work.link.LinkReason
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.model.Attachment
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.store.ConversationRepository
import com.galnetra.work.sdk.aichat.store.SessionStatusStore
import com.galnetra.work.sdk.auth.ConnectorSelection
import com.galnetra.work.session.AccioWorkSessionGateway
import com.galnetra.work.session.AgentUnavailableException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import unnamed.AgentResolution
import unnamed.AppLog
import unnamed.AppSpaceManager
import unnamed.ConversationStateStore
import unnamed.CreateConversationInput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import unnamed.MessageStore
import unnamed.SendChatInput
import unnamed.SessionHolder
import unnamed.WsFrameDispatcher

internal class PendingFirstTurnCoordinator(
    private val sessionGateway: AccioWorkSessionGateway
) {
    companion object {
        /**
         * Used only by resolveAttributedInput: 40 catalog refreshes with a delay between each
         * pair, so at most 39 × 500 ms = 19.5 s of waiting on top of the refresh calls.
         */
        private const val MAX_ATTEMPTS = 40
        /**
         * Also the poll interval of the account watcher in awaitFieldCompletion.
         */
        private const val RETRY_DELAY_MILLIS = 500L
        /**
         * Limit on waiting for the server's ack after a deferred-field frame was accepted; on
         * expiry the submission fails with completionTimeoutCode unless a stop was requested.
         */
        private const val FIELD_COMPLETION_TIMEOUT_MILLIS = 60_000L
        /**
         * Length of one wait window in awaitVpsReady, not an overall deadline: the loop starts a
         * new window each time one expires.
         */
        private const val VPS_READY_TIMEOUT_MILLIS = 1_000L
        /**
         * Both codes become the errorCode of a FieldCompletionFailedException, which submit's
         * catch turns into BUSINESS_FAILED.
         */
        private const val completionTimeoutCode = "field_completion_timeout"
        private const val missingConversationIdCode = "field_completion_missing_conversation_id"
    }

    /**
     * When attributedAgentType is null, every attribution check passes. When it is set, the
     * account, space key and epoch must all be present and must still match the live session for
     * the submission to proceed.
     */
    data class Input(
        val capturedAgentId: String?,
        val content: String,
        val attachments: List<Attachment>,
        val skills: List<String>,
        val modelId: String?,
        val modelDisplayName: String?,
        val referencedPluginIds: List<String>,
        val path: String?,
        val refCards: List<Map<String, Any?>>? = null,
        val agentType: String? = null,
        val conversationOptionId: String? = null,
        val modelDisplayNameKey: String? = null,
        val onboardingReferenceId: String? = null,
        val connectorSelection: ConnectorSelection? = null,
        val explicitPluginBindingId: String? = null,
        val attributedAgentType: String? = null,
        val attributedAccountId: String? = null,
        val attributedSpaceKey: String? = null,
        val attributedSpaceEpoch: Long? = null
    )

    enum class Stage {
        WAITING_FOR_CONNECTION,
        CONNECTION_LOST,
        RESOLVING_AGENT,
        CREATING_CONVERSATION,
        SENDING_CHAT,
        AWAITING_FIELD_COMPLETION,
        SENT,
        BUSINESS_FAILED,
        CANCELLED
    }

    /**
     * The two results the client listener can deliver for one clientId; completeOnce keeps only
     * the first.
     */
    sealed interface FieldCompletionOutcome {
        data class Completed(val ack: WsFrameDispatcher.CompletedFields) : FieldCompletionOutcome
        data class Failed(val failure: WsFrameDispatcher.FieldCompletionFailure) : FieldCompletionOutcome
    }

    /**
     * frameWritten turns true once sendChat accepts the frame, and officialConversationId is set
     * once the server's id is known. Together they tell callers whether anything reached the
     * server.
     */
    data class State(
        val submissionId: String,
        val temporaryConversationId: String,
        val clientId: String,
        val stage: Stage,
        val officialConversationId: String? = null,
        val resolvedAgent: AgentVO? = null,
        val workspacePath: String? = null,
        val error: Throwable? = null,
        val frameWritten: Boolean = false,
        val attributed: Boolean = false,
        val resolvedAgentId: String? = null
    ) {
        /**
         * SENDING_CHAT is not terminal even when a stop was seen after the frame was written, so
         * the submission stays live until finishWrittenFirstTurn has stopped it remotely and set
         * CANCELLED.
         */
        val isTerminal: Boolean
            get() = stage == Stage.SENT || stage == Stage.BUSINESS_FAILED || stage == Stage.CANCELLED

        /**
         * True only for a submission that ended with nothing on the server: no frame accepted and
         * no official conversation id.
         */
        val isAbandonable: Boolean
            get() = isTerminal && !frameWritten && officialConversationId == null
    }

    /**
     * state is a read-only view of the same flow, so callers keep getting updates after the entry
     * is removed from submissionStates.
     */
    data class Submission(
        val submissionId: String,
        val temporaryConversationId: String,
        val clientId: String,
        val state: StateFlow<State>
    )

    /**
     * Jobs start on the main thread without a dispatch hop. Under SupervisorJob, a failing
     * submission job does not cancel the other submissions.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Keyed by submissionId. An entry exists only from submit until its job's finally block runs.
     */
    private val submissionStates = ConcurrentHashMap<String, MutableStateFlow<State>>()
    /**
     * Temporary ids whose submissions were asked to stop. Each step checks this set, and submit's
     * finally block clears the entry.
     */
    private val stoppedConversationIds = ConcurrentHashMap.newKeySet<String>()
    /**
     * Guards stop requests against stage commits, optimistic-send starts and completeOnce. Java
     * monitors are reentrant, so cancelByTemporaryId can call cancelByConversationId while holding
     * it.
     */
    private val lock = Any()

    fun hasLiveSubmission(conversationId: String): Boolean {
        /**
         * Accepts either the temporary id or the official id, so callers can ask before and after
         * the messages were moved.
         */
        val state = findStateByConversationId(conversationId)
        return state != null && !state.isTerminal
    }

    internal fun isAttributionCurrent(input: Input): Boolean {
        // Without an attributed type there is nothing to verify. Blank or missing account, space
        // or epoch fails the check.
        val type = input.attributedAgentType ?: return true
        val account = input.attributedAccountId?.takeIf { it.isNotBlank() } ?: return false
        val space = input.attributedSpaceKey?.takeIf { it.isNotBlank() } ?: return false
        val epoch = input.attributedSpaceEpoch ?: return false
        val spaceState = AppSpaceManager.state.value
        // Example: with attributedSpaceEpoch = 7 and spaceState.sequence = 8 after a space switch,
        // this returns false. It also returns false while a switch is in progress or when the link
        // type is not VPS.
        return type.isNotBlank() &&
            currentAccountKey() == account &&
            spaceState.accountId == account &&
            spaceState.isActive &&
            !spaceState.isSwitching &&
            spaceState.space.stableKey == space &&
            spaceState.sequence == epoch &&
            sessionGateway.linkTypeState.value == RcLinkType.VPS
    }

    private fun isStopRequested(temporaryConversationId: String): Boolean {
        return temporaryConversationId in stoppedConversationIds
    }

    /**
     * Returns null once the job has finished and removed its entry.
     */
    fun observeSubmission(submissionId: String): StateFlow<State>? {
        return submissionStates[submissionId]?.asStateFlow()
    }

    fun cancelByConversationId(conversationId: String): Boolean {
        // The stop marker is added under lock, so finishWrittenFirstTurn and the optimistic-send
        // check see it either fully before or fully after their own commit.
        synchronized(lock) {
            // Once a submission is terminal it can no longer be stopped here, so cancelling a SENT
            // first turn returns false.
            val state = findStateByConversationId(conversationId)?.takeUnless { it.isTerminal } ?: return false
            stoppedConversationIds.add(state.temporaryConversationId)
            // Only local streaming flags are cleared here. The background job notices the marker
            // at its next check and ends the submission as CANCELLED.
            cleanupFailedSubmission(state)
            return true
        }
    }

    /**
     * Unlike cancelByConversationId, this refuses once the frame was written, so a stop by
     * temporary id can only prevent a send and never interrupt one already accepted.
     */
    fun cancelByTemporaryId(temporaryConversationId: String): Boolean {
        synchronized(lock) {
            val state = findStateByConversationId(temporaryConversationId) ?: return false
            if (state.isTerminal || state.frameWritten) return false
            return cancelByConversationId(temporaryConversationId)
        }
    }

    /**
     * Linear scan over live submissions. It returns the first whose temporary or official id
     * matches, or null if none does.
     */
    private fun findStateByConversationId(conversationId: String): State? {
        return submissionStates.values.firstOrNull { flow ->
            val state = flow.value
            state.temporaryConversationId == conversationId || state.officialConversationId == conversationId
        }?.value
    }

    /**
     * Returns at once with a Submission whose state starts at WAITING_FOR_CONNECTION; all network
     * work runs on scope.
     */
    fun submit(input: Input): Submission {
        // Stale attribution is rejected synchronously, before any state or message exists for this
        // submission.
        if (input.attributedAgentType != null && !isAttributionCurrent(input)) {
            throw IllegalArgumentException("Attribution account or space changed before submission")
        }
        val submissionId = UUID.randomUUID().toString()
        // Example: submissionId "abc" gives "pending-abc". This id owns the local messages until
        // moveConversation hands them to the server's id.
        val temporaryConversationId = "pending-$submissionId"
        val clientId = UUID.randomUUID().toString()
        val stateFlow = MutableStateFlow(
            State(
                submissionId = submissionId,
                temporaryConversationId = temporaryConversationId,
                clientId = clientId,
                stage = Stage.WAITING_FOR_CONNECTION,
                attributed = input.attributedAgentType != null
            )
        )
        submissionStates[submissionId] = stateFlow

        // The user's message appears locally before any network work. An agent id is attached only
        // for non-attributed submissions.
        ConversationRepository.appendUserMessage(
            conversationId = temporaryConversationId,
            content = input.content,
            clientId = clientId,
            attachments = input.attachments,
            refCards = input.refCards,
            agentId = input.capturedAgentId?.takeIf { input.attributedAgentType == null }
        )
        MessageStore.setStreamingIfChanged(temporaryConversationId, true)

        // Captured on the calling thread before launch. Every later checkAccount compares against
        // this value, so a sign-in change mid-flight cancels the submission.
        val accountKey = currentAccountKey()
        scope.launch {
            try {
                awaitVpsReady(accountKey, stateFlow, input)
                checkAccount(accountKey)
                // For attributed submissions the deferred path drops the captured agent and sends
                // the attributed type as agentType, so the server picks the agent.
                val fieldInput = input.attributedAgentType?.let { input.copy(capturedAgentId = null, agentType = it) } ?: input
                if (sessionGateway.supportsFieldCompletion(RcLinkType.VPS)) {
                    // A true result means the whole first turn finished on the deferred path. A
                    // false result means its frame was rejected while the link was READY, and the
                    // code falls through to creating the conversation first.
                    if (sendFirstTurnWithDeferredFields(accountKey, fieldInput, stateFlow)) return@launch
                }
                if (isStopRequested(stateFlow.value.temporaryConversationId)) throw StoppedByUserException()
                // For attributed submissions this replaces capturedAgentId with the agent found in
                // a complete command catalog; other inputs pass through unchanged.
                val resolvedInput = resolveAttributedInput(accountKey, input, stateFlow)
                createConversationThenSendFirstTurn(accountKey, resolvedInput, stateFlow)
            } catch (t: Throwable) {
                // Cleanup runs before the terminal stage is published. It targets the official id
                // if the messages were already moved there.
                cleanupFailedSubmission(stateFlow.value)
                // A user stop or an account change ends as CANCELLED; any other failure, including
                // field-completion errors and agent drift, ends as BUSINESS_FAILED with the
                // throwable kept in State.error.
                updateStage(
                    stateFlow,
                    if (t is AccountChangedException || t is StoppedByUserException) Stage.CANCELLED else Stage.BUSINESS_FAILED,
                    error = t
                )
            }
            finally {
                // The two-argument remove drops the entry only if it still maps to this flow.
                submissionStates.remove(submissionId, stateFlow)
                stoppedConversationIds.remove(stateFlow.value.temporaryConversationId)
            }
        }

        return Submission(
            submissionId = submissionId,
            temporaryConversationId = temporaryConversationId,
            clientId = clientId,
            state = stateFlow.asStateFlow()
        )
    }

    /**
     * The result is false only when writeDeferredFieldFrame gives up. Every other exit either
     * returns true after the first turn finished or throws.
     */
    private suspend fun sendFirstTurnWithDeferredFields(
        accountKey: String,
        input: Input,
        stateFlow: MutableStateFlow<State>
    ): Boolean {
        val clientId = stateFlow.value.clientId
        val pathAgentId = input.capturedAgentId?.takeIf { it.isNotBlank() }
        // The draft plugin ids are stored under the agent id so applyCompletedFields can migrate
        // them once the conversation id is known.
        if (pathAgentId != null) {
            if (input.attributedAgentType == null) sessionGateway.removeAgent(RcLinkType.VPS, pathAgentId)
            sessionGateway.savePluginIds(RcLinkType.VPS, pathAgentId, input.referencedPluginIds)
        }
        val temporarilyConversationId = stateFlow.value.temporaryConversationId
        // The listener is registered before the frame is written, so an ack arriving right after
        // the write still reaches this deferred.
        val outcome = CompletableDeferred<FieldCompletionOutcome>()
        sessionGateway.registerClientListener(
            RcLinkType.VPS,
            clientId,
            { ack -> completeOnce(outcome, FieldCompletionOutcome.Completed(ack)) },
            { failure -> completeOnce(outcome, FieldCompletionOutcome.Failed(failure)) }
        )
        try {
            // Read before the write; it is later passed to rememberSelectedAgent as the query
            // scope.
            val lastAgentScope = sessionGateway.findLastAgentId(RcLinkType.VPS)
            if (!writeDeferredFieldFrame(accountKey, input, stateFlow)) return false
            updateStage(stateFlow, Stage.AWAITING_FIELD_COMPLETION)
            // Holding lock means a concurrent cancel either marks the stop before this check, so
            // the optimistic send is skipped, or after it, when its cleanup clears the streaming
            // state again.
            synchronized(lock) {
                if (!isStopRequested(temporarilyConversationId)) {
                    SessionStatusStore.instance.beginOptimisticSend(temporarilyConversationId)
                }
            }
            when (val fieldOutcome = awaitFieldCompletion(accountKey, input, temporarilyConversationId, outcome)) {
                is FieldCompletionOutcome.Completed -> applyCompletedFields(
                    accountKey = accountKey,
                    input = input,
                    stateFlow = stateFlow,
                    ack = fieldOutcome.ack,
                    queryScope = lastAgentScope
                )
                is FieldCompletionOutcome.Failed -> {
                    if (input.attributedAgentType != null) {
                        AppLog.warn("field_completion", "result=failed errorCode=${fieldOutcome.failure.errorCode}")
                    }
                    // A failure that follows a user stop is reported as a stop, so submit ends as
                    // CANCELLED rather than BUSINESS_FAILED.
                    if (isStopRequested(temporarilyConversationId)) throw StoppedByUserException()
                    throw FieldCompletionFailedException(
                        errorCode = fieldOutcome.failure.errorCode,
                        displayMessage = fieldOutcome.failure.errorMessage
                    )
                }
            }
            return true
        } finally {
            // Runs on every exit, including return false, so the clientId's listener never
            // outlives this attempt.
            sessionGateway.removeClient(clientId)
        }
    }

    /**
     * Sends the first-turn frame with conversationId = null and retries only when the link
     * dropped. A rejection while the link is READY returns false at once, without retrying.
     */
    private suspend fun writeDeferredFieldFrame(
        accountKey: String,
        input: Input,
        stateFlow: MutableStateFlow<State>
    ): Boolean {
        val temporaryId = stateFlow.value.temporaryConversationId
        // Checked before awaitVpsReady, which would otherwise try to connect the link for a
        // submission already stopped.
        if (isStopRequested(temporaryId)) throw StoppedByUserException()
        awaitVpsReady(accountKey, stateFlow, input)
        while (true) {
            ensureNotStopped(accountKey, input, temporaryId)
            updateStage(stateFlow, Stage.SENDING_CHAT)
            val accepted = sessionGateway.sendChat(
                SendChatInput(
                    linkType = RcLinkType.VPS,
                    agentId = input.capturedAgentId?.takeIf { it.isNotBlank() },
                    content = input.content,
                    conversationId = null,
                    agentType = input.agentType?.takeIf { it.isNotBlank() },
                    attachments = input.attachments,
                    skills = input.skills,
                    model = input.modelId,
                    referencedPluginIds = input.referencedPluginIds,
                    clientId = stateFlow.value.clientId,
                    path = input.path,
                    refCards = input.refCards,
                    conversationOptionId = input.conversationOptionId?.takeIf { it.isNotBlank() },
                    selectModelName = input.modelDisplayName,
                    selectModelNameKey = input.modelDisplayNameKey,
                    onboardingReferenceId = input.onboardingReferenceId,
                    connectorSelection = input.connectorSelection,
                    explicitPluginBindingId = input.explicitPluginBindingId
                )
            )
            if (accepted) break
            // The link is still READY, so the rejection was not caused by a lost connection and
            // another send would not help.
            if (sessionGateway.getLinkStatus(RcLinkType.VPS).phase == LinkReadinessPhase.READY) {
                if (input.attributedAgentType != null) {
                    AppLog.warn("frame_write", "result=rejected mode=deferred reason=ready_but_not_written")
                }
                return false
            }
            if (isStopRequested(temporaryId)) throw StoppedByUserException()
            // Blocks until the link is READY again, then the loop resends with the same clientId.
            awaitVpsReady(accountKey, stateFlow, input)
        }
        // frameWritten from this point makes the submission uncancellable by temporary id and no
        // longer abandonable.
        updateStage(stateFlow, Stage.SENDING_CHAT, frameWritten = true)
        return true
    }

    /**
     * Turns the server's ack into the final local state: it checks the ack, moves plugin drafts
     * and messages to the server's conversation id, then commits through finishWrittenFirstTurn.
     */
    private suspend fun applyCompletedFields(
        accountKey: String,
        input: Input,
        stateFlow: MutableStateFlow<State>,
        ack: WsFrameDispatcher.CompletedFields,
        queryScope: String?
    ) {
        if (input.attributedAgentType != null) {
            val pathAgentId = input.capturedAgentId
            val responseAgentId = ack.agentId
            // For attributed input the ack is accepted only while the attribution still holds. A
            // reported agent id must match the captured one when both exist; a missing or blank id
            // in the ack is tolerated.
            val valid = isAttributionCurrent(input) &&
                (pathAgentId == null || responseAgentId.isNullOrBlank() || responseAgentId == pathAgentId)
            if (!valid) throw AgentUnavailableException(RcLinkType.VPS)
        }
        val conversationId = ack.conversationId?.takeIf { it.isNotBlank() }
            ?: throw FieldCompletionFailedException(missingConversationIdCode, null)
        val responseAgentId = ack.agentId?.takeIf { it.isNotBlank() }
        // The ack's agent id wins, and the captured id is used only when the ack has none. The
        // result can be null, and the agent steps below are then skipped.
        val resolvedAgentId = responseAgentId ?: input.capturedAgentId?.takeIf { it.isNotBlank() }
        if (resolvedAgentId != null) {
            if (input.attributedAgentType == null) sessionGateway.removeAgent(RcLinkType.VPS, resolvedAgentId)
            sessionGateway.migratePluginDraftToConversation(
                linkType = RcLinkType.VPS,
                agentId = resolvedAgentId,
                conversationId = conversationId
            )
        }
        // Checked after the gateway calls above, so an account switch during them cancels the
        // submission before any local store is changed.
        checkAccountUnchanged(accountKey, input)
        // The agent is remembered only when the server chose it, meaning the user had no captured
        // agent.
        if (input.capturedAgentId.isNullOrBlank() && resolvedAgentId != null) {
            sessionGateway.rememberSelectedAgent(RcLinkType.VPS, queryScope, resolvedAgentId)
        }
        ConversationStateStore.setLinkType(conversationId, RcLinkType.VPS)
        // If a stop was already requested, the official conversation is marked as not streaming,
        // and finishWrittenFirstTurn goes on to stop it.
        MessageStore.setStreamingIfChanged(
            conversationId,
            !isStopRequested(stateFlow.value.temporaryConversationId)
        )
        MessageStore.moveConversation(stateFlow.value.temporaryConversationId, conversationId)
        // Prefers the gateway's current agent list entry for the resolved id; otherwise it keeps
        // the agent already in State.
        val completedAgent = resolvedAgentId
            ?.let { id -> sessionGateway.observeAgents(RcLinkType.VPS).value.firstOrNull { it.id == id } }
            ?: stateFlow.value.resolvedAgent
        finishWrittenFirstTurn(
            accountKey = accountKey,
            input = input,
            stateFlow = stateFlow,
            conversationId = conversationId,
            agentId = resolvedAgentId ?: "",
            resolvedAgent = completedAgent,
            workspacePath = ack.workspacePath?.takeIf { it.isNotBlank() }
        )
    }

    /**
     * Waits for the listener's outcome while polling the account and attribution. coroutineScope
     * returns only after the watcher is cancelled in finally.
     */
    private suspend fun awaitFieldCompletion(
        accountKey: String,
        input: Input,
        temporaryConversationId: String,
        outcome: CompletableDeferred<FieldCompletionOutcome>
    ): FieldCompletionOutcome = coroutineScope {
        // Polls every RETRY_DELAY_MILLIS, so over the 60 s limit this runs at most about 120
        // checks.
        val watchJobs = listOf(
            launch {
                // Fails the pending outcome once the account or attribution no longer matches.
                while (!outcome.isCompleted) {
                    try {
                        checkAccountUnchanged(accountKey, input)
                    } catch (e: AccountChangedException) {
                        // Completing the deferred exceptionally makes outcome.await rethrow
                        // AccountChangedException, which submit reports as CANCELLED.
                        outcome.completeExceptionally(e)
                        break
                    }
                    delay(RETRY_DELAY_MILLIS)
                }
            }
        )
        try {
            // await never yields null, so a null here can only mean the timeout expired.
            withTimeoutOrNull(FIELD_COMPLETION_TIMEOUT_MILLIS) { outcome.await() } ?: run {
                if (isStopRequested(temporaryConversationId)) throw StoppedByUserException()
                throw FieldCompletionFailedException(completionTimeoutCode, null)
            }
        } finally {
            for (job in watchJobs) job.cancel()
        }
    }

    /**
     * Returns only after the VPS link reports READY. Otherwise it ends by exception when
     * ensureNotStopped detects a stop, an account change or stale attribution.
     */
    private suspend fun awaitVpsReady(
        accountKey: String,
        stateFlow: MutableStateFlow<State>,
        input: Input
    ) {
        ensureNotStopped(accountKey, input, stateFlow.value.temporaryConversationId)
        val current = sessionGateway.getLinkStatus(RcLinkType.VPS).phase
        // In the LOST phase no connect is started, and the loop below only waits for the link to
        // reach READY by other means.
        if (current != LinkReadinessPhase.LOST) {
            sessionGateway.connectVpsLink(LinkReason.ASK)
        }
        while (true) {
            ensureNotStopped(accountKey, input, stateFlow.value.temporaryConversationId)
            // Each window lasts up to 1 s. On expiry the loop re-checks the stop and account
            // conditions and opens another window, so the total wait has no limit.
            val ready = withTimeoutOrNull(VPS_READY_TIMEOUT_MILLIS) {
                sessionGateway.observeLinkState(RcLinkType.VPS).first { status ->
                    ensureNotStopped(accountKey, input, stateFlow.value.temporaryConversationId)
                    status.phase == LinkReadinessPhase.READY
                }
            }
            if (ready != null) return
        }
    }

    /**
     * Fallback path: resolve the agent, create the conversation, move the local messages to it,
     * then send the chat with the conversation id and commit.
     */
    private suspend fun createConversationThenSendFirstTurn(
        accountKey: String,
        input: Input,
        stateFlow: MutableStateFlow<State>
    ) {
        updateStage(stateFlow, Stage.RESOLVING_AGENT)
        // Attributed input must already carry the agent chosen by resolveAttributedInput;
        // non-attributed input lets the gateway ensure or create an agent of the requested type.
        val resolved = if (input.attributedAgentType != null) {
            val capturedAgentId = input.capturedAgentId
                ?: throw AgentUnavailableException(RcLinkType.VPS)
            AgentResolution(capturedAgentId, stateFlow.value.resolvedAgent)
        } else {
            sessionGateway.ensureAgentId(
                linkType = RcLinkType.VPS,
                currentAgentId = input.capturedAgentId,
                requestedAgentType = input.agentType
            ).getOrThrow()
        }
        val resolvedAgentId = resolved.agentId
        // Each remote call below can suspend, so the stop and account checks run again after each
        // one.
        ensureNotStopped(accountKey, input, stateFlow.value.temporaryConversationId)
        if (input.attributedAgentType != null && input.capturedAgentId != resolvedAgentId) {
            throw AgentUnavailableException(RcLinkType.VPS)
        }
        // A conversation option ties the turn to the captured agent. If the gateway resolved a
        // different agent, or none was captured, the submission fails with the captured and
        // resolved ids in the message.
        input.conversationOptionId?.takeIf { it.isNotBlank() }?.let {
            val captured = input.capturedAgentId?.takeIf { value -> value.isNotBlank() }
            if (captured == null || captured != resolvedAgentId) {
                throw PendingFirstTurnAgentUnavailableException(
                    "conversation_option_agent_drift captured=${captured ?: "none"} resolved=$resolvedAgentId"
                )
            }
        }
        if (input.attributedAgentType == null) sessionGateway.removeAgent(RcLinkType.VPS, resolvedAgentId)
        sessionGateway.savePluginIds(RcLinkType.VPS, resolvedAgentId, input.referencedPluginIds)

        updateStage(stateFlow, Stage.CREATING_CONVERSATION, resolvedAgent = resolved.agent)
        ensureNotStopped(accountKey, input, stateFlow.value.temporaryConversationId)
        val created = sessionGateway.createConversation(
            CreateConversationInput(
                linkType = RcLinkType.VPS,
                agentId = resolvedAgentId,
                name = "New conversation",
                sessionModel = input.modelId,
                sessionModelDisplayName = input.modelDisplayName,
                path = input.path,
                conversationOptionId = input.conversationOptionId?.takeIf { it.isNotBlank() }
            )
        ).getOrThrow()
        ensureNotStopped(accountKey, input, stateFlow.value.temporaryConversationId)
        // The returned plugin ids, not the input's draft, go into the chat frame below.
        val authoritativePluginIds = sessionGateway.migratePluginDraftToConversation(
            linkType = RcLinkType.VPS,
            agentId = resolvedAgentId,
            conversationId = created.conversationId
        )
        ensureNotStopped(accountKey, input, stateFlow.value.temporaryConversationId)
        MessageStore.setStreamingIfChanged(created.conversationId, true)
        // Messages are moved before sending, so later cleanup and the UI use the official id.
        MessageStore.moveConversation(stateFlow.value.temporaryConversationId, created.conversationId)
        // Goes back to WAITING_FOR_CONNECTION while keeping the official id, because awaitVpsReady
        // may block again before the send.
        updateStage(
            stateFlow,
            Stage.WAITING_FOR_CONNECTION,
            officialConversationId = created.conversationId,
            resolvedAgent = resolved.agent
        )

        awaitVpsReady(accountKey, stateFlow, input)

        while (true) {
            ensureNotStopped(accountKey, input, stateFlow.value.temporaryConversationId)
            updateStage(
                stateFlow,
                Stage.SENDING_CHAT,
                officialConversationId = created.conversationId,
                resolvedAgent = resolved.agent
            )
            val accepted = sessionGateway.sendChat(
                SendChatInput(
                    linkType = RcLinkType.VPS,
                    agentId = resolvedAgentId,
                    content = input.content,
                    conversationId = created.conversationId,
                    attachments = input.attachments,
                    skills = input.skills,
                    model = input.modelId,
                    referencedPluginIds = authoritativePluginIds,
                    clientId = stateFlow.value.clientId,
                    path = input.path,
                    refCards = input.refCards,
                    selectModelName = input.modelDisplayName,
                    selectModelNameKey = input.modelDisplayNameKey,
                    onboardingReferenceId = input.onboardingReferenceId,
                    connectorSelection = input.connectorSelection,
                    explicitPluginBindingId = input.explicitPluginBindingId
                )
            )
            if (accepted) break
            // A rejection while the link is READY ends the submission as BUSINESS_FAILED instead
            // of retrying; otherwise the loop waits for the link and resends.
            if (sessionGateway.getLinkStatus(RcLinkType.VPS).phase == LinkReadinessPhase.READY) {
                throw IllegalStateException("VPS chat frame was rejected while the link was ready")
            }
            awaitVpsReady(accountKey, stateFlow, input)
        }
        // Unlike the deferred path, this check does not hold lock; finishWrittenFirstTurn
        // re-checks the stop under lock right after.
        if (!isStopRequested(stateFlow.value.temporaryConversationId)) {
            SessionStatusStore.instance.beginOptimisticSend(created.conversationId)
        }
        finishWrittenFirstTurn(
            accountKey = accountKey,
            input = input,
            stateFlow = stateFlow,
            conversationId = created.conversationId,
            agentId = resolvedAgentId,
            resolvedAgent = resolved.agent,
            workspacePath = stateFlow.value.workspacePath
        )
    }

    internal fun currentAccountKey(): String {
        // A missing or blank account key maps to "guest", so two signed-out states compare as
        // equal.
        return SessionHolder.current().accountKey?.takeIf { it.isNotBlank() } ?: "guest"
    }

    internal fun ensureNotStopped(
        accountKey: String,
        input: Input,
        temporaryConversationId: String
    ) {
        // The stop is checked first, so when both a stop and an account change apply, the
        // submission ends as a stop; both cases end as CANCELLED.
        if (isStopRequested(temporaryConversationId)) throw StoppedByUserException()
        checkAccountUnchanged(accountKey, input)
    }

    private fun checkAccountUnchanged(accountKey: String, input: Input) {
        checkAccount(accountKey)
        // Stale attribution is reported as AccountChangedException too, which makes the submission
        // CANCELLED rather than BUSINESS_FAILED.
        if (!isAttributionCurrent(input)) throw AccountChangedException()
    }

    private fun checkAccount(accountKey: String) {
        if (currentAccountKey() != accountKey) {
            throw AccountChangedException()
        }
    }

    /**
     * Clears streaming in both stores without changing the stage; callers publish the stage
     * themselves.
     */
    private fun cleanupFailedSubmission(state: State) {
        // The official id is preferred because moveConversation has already moved the messages
        // there.
        val cleanupConversationId = state.officialConversationId ?: state.temporaryConversationId
        MessageStore.setStreaming(cleanupConversationId, false)
        SessionStatusStore.instance.setStreaming(
            cleanupConversationId,
            false,
            "pending-first-turn-failed"
        )
    }

    class AccountChangedException : IllegalStateException("Account changed while prompt was pending")
    class StoppedByUserException : IllegalStateException("First turn stopped by user")
    class PendingFirstTurnAgentUnavailableException(
        message: String
    ) : IllegalStateException(message)

    /**
     * Each field left out keeps its current value, except error, which resets to null unless
     * passed. resolvedAgentId defaults to the new agent's id, falling back to the previous id.
     */
    internal fun updateStage(
        stateFlow: MutableStateFlow<State>,
        stage: Stage,
        officialConversationId: String? = stateFlow.value.officialConversationId,
        resolvedAgent: AgentVO? = stateFlow.value.resolvedAgent,
        workspacePath: String? = stateFlow.value.workspacePath,
        error: Throwable? = null,
        frameWritten: Boolean = stateFlow.value.frameWritten,
        resolvedAgentId: String? = resolvedAgent?.id ?: stateFlow.value.resolvedAgentId
    ) {
        val previous = stateFlow.value
        val next = previous.copy(
            stage = stage,
            officialConversationId = officialConversationId,
            resolvedAgent = resolvedAgent,
            workspacePath = workspacePath,
            error = error,
            frameWritten = frameWritten,
            resolvedAgentId = resolvedAgentId
        )
        stateFlow.value = next
        /**
         * Only attributed submissions log, and only when the stage or frameWritten changed or an
         * error is passed, so repeated SENDING_CHAT updates in a retry loop log once.
         */
        if (
            next.attributed &&
            (
                previous.stage != next.stage ||
                    previous.frameWritten != next.frameWritten ||
                    error != null
                )
        ) {
            AppLog.info(
                "pending_stage",
                "from=${previous.stage} to=${next.stage} frameWritten=${next.frameWritten} " +
                    "hasConversation=${!next.officialConversationId.isNullOrBlank()} " +
                    "hasAgent=${next.resolvedAgent != null} " +
                    "errorType=${error?.javaClass?.simpleName.orEmpty()}"
            )
        }
    }

    /**
     * Polls the attributed agent catalog until it returns a complete snapshot from the "command"
     * source, then binds the input to the agent found there. Any other snapshot counts as not
     * ready and is retried.
     */
    private suspend fun resolveAttributedInput(
        accountKey: String,
        input: Input,
        stateFlow: MutableStateFlow<State>
    ): Input {
        val type = input.attributedAgentType ?: return input
        repeat(MAX_ATTEMPTS) { index ->
            ensureNotStopped(accountKey, input, stateFlow.value.temporaryConversationId)
            val catalog = sessionGateway.refreshAttributedAgentCatalog()
            ensureNotStopped(accountKey, input, stateFlow.value.temporaryConversationId)
            if (catalog?.isCompleteSnapshot == true && catalog.sourceLabel == "command") {
                // A complete snapshot with no usable agent of this type fails at once rather than
                // retrying.
                val resolved = AgentHomeSelector.findAvailableAgent(catalog, type)
                    ?: run {
                        val count = catalog.allAgents.size
                        AppLog.warn(
                            "catalog_resolve",
                            "result=rejected reason=target_unavailable agentType=$type count=$count"
                        )
                        throw AgentUnavailableException(RcLinkType.VPS)
                    }
                // If an agent was captured earlier and the catalog now resolves another, the
                // submission fails as unavailable.
                if (input.capturedAgentId != null && input.capturedAgentId != resolved.id) {
                    AppLog.warn("catalog_resolve", "result=rejected reason=agent_drift")
                    throw AgentUnavailableException(RcLinkType.VPS)
                }
                updateStage(stateFlow, Stage.RESOLVING_AGENT, resolvedAgent = resolved)
                AppLog.info(
                    "catalog_resolve",
                    "result=resolved agentType=$type agentId=${resolved.id} " +
                        "count=${catalog.allAgents.size}"
                )
                // The plugin ids are reloaded for the resolved agent, replacing whatever the input
                // referenced.
                return input.copy(
                    capturedAgentId = resolved.id,
                    referencedPluginIds = sessionGateway.getPluginIds(RcLinkType.VPS, resolved.id)
                )
            }
            // No delay follows the last attempt, so exhaustion is reported right after the 40th
            // refresh.
            if (index < MAX_ATTEMPTS - 1) {
                delay(RETRY_DELAY_MILLIS)
            }
        }
        AppLog.warn("catalog_resolve", "result=failed reason=attempts_exhausted agentType=$type")
        throw AgentUnavailableException(RcLinkType.VPS)
    }

    /**
     * The ack and failure callbacks may both fire. Under lock only the first completes the
     * deferred, and the result tells whether this call won.
     */
    private fun completeOnce(outcome: CompletableDeferred<FieldCompletionOutcome>, value: FieldCompletionOutcome): Boolean {
        synchronized(lock) {
            if (outcome.isCompleted) return false
            outcome.complete(value)
            return true
        }
    }

    /**
     * Final commit once the frame is accepted: SENT normally, or, if a stop arrived in time, a
     * remote stop followed by CANCELLED.
     */
    private suspend fun finishWrittenFirstTurn(
        accountKey: String,
        input: Input,
        stateFlow: MutableStateFlow<State>,
        conversationId: String,
        agentId: String,
        resolvedAgent: AgentVO?,
        workspacePath: String?
    ) {
        // The stop check and the stage write share lock with cancelByConversationId. A stop
        // arriving later finds SENT, which is terminal, and is refused.
        val isStopped = synchronized(lock) {
            val stopped = isStopRequested(stateFlow.value.temporaryConversationId)
            updateStage(
                stateFlow,
                if (stopped) Stage.SENDING_CHAT else Stage.SENT,
                officialConversationId = conversationId,
                resolvedAgent = resolvedAgent,
                workspacePath = workspacePath,
                frameWritten = true,
                resolvedAgentId = agentId.ifBlank { null }
            )
            stopped
        }
        if (isStopped) {
            cleanupFailedSubmission(stateFlow.value)
            // The account is checked before and after the remote stop, so a switch during it ends
            // as CANCELLED through submit's catch.
            checkAccountUnchanged(accountKey, input)
            // getOrThrow turns a failed remote stop into BUSINESS_FAILED through submit's catch.
            sessionGateway.stopConversation(RcLinkType.VPS, conversationId, agentId).getOrThrow()
            checkAccountUnchanged(accountKey, input)
            updateStage(stateFlow, Stage.CANCELLED)
        }
    }
}
