/*
 * Prefetches message history for recent conversations in the background, one conversation at a
 * time, on a scope that runs at most one task at once. submit queues the latest conversation
 * listing for a link and starts runLoop if no loop is active. runLoop picks the selected link
 * first, builds a ranked Batch with prepareBatch, and passes each candidate to prefetchCandidate,
 * which fetches over a per-link transport and saves through ConversationRepository. Each stage
 * rechecks isEnabled, isEligible, the ticket and a running-sessions snapshot that goes stale after
 * five seconds. initialize must run before isEnabled is reached, because powerManager is lateinit.
 */
package com.galnetra.work.history

import android.app.Application
import android.content.Context
import android.os.PowerManager
import android.os.SystemClock
import com.galnetra.work.aichat.bridge.RemoteControlTransport
import com.galnetra.work.runtime.vo.ConversationVO
import com.galnetra.work.sdk.aichat.history.HistoryMessagePrefetch
import com.galnetra.work.sdk.aichat.history.ConversationHistoryCache as HistoryPrefetchState
import com.galnetra.work.sdk.aichat.model.Status
import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.store.ConversationRepository
import com.galnetra.work.sdk.aichat.store.PermissionRequestStore
import com.galnetra.work.sdk.aichat.store.RequestStore
import com.galnetra.work.sdk.aichat.store.StreamingStateStore
import com.galnetra.work.session.AccioWorkServices
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.taobao.orange.OrangeConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ApprovalRequestStore
import unnamed.ConversationStateStore
import unnamed.ConversationStore
import unnamed.DplLogger
import unnamed.MessageStore
import unnamed.VideoTaskTracker

internal object HistoryMessagePrefetchCoordinator {
    private const val LOG_TAG = "HistoryPrefetch"
    /**
     * A Running snapshot older than this many milliseconds is stale: callers reject it and
     * loadRunningSessions fetches a new one.
     */
    private const val RUNNING_SESSIONS_TTL_MS = 5_000L

    /**
     * One conversation considered for prefetch; updatedAt is passed to hasPrefetchedHistory and
     * savePrefetchedHistory, and pinned exempts it from the scan cap.
     */
    data class Candidate(
        val id: String,
        val updatedAt: Long,
        val pinned: Boolean,
    )

    /**
     * The latest list submitted for a link, with the scope it was captured under; runLoop drops it
     * if that scope no longer equals a fresh capture.
     */
    data class Listing(
        val scope: HistoryPrefetchScope,
        val candidates: List<Candidate>,
    )

    /**
     * Ordered queue for one link plus its fetch budget; remaining drops only when a fetch actually
     * starts, so cache hits and skipped candidates cost nothing.
     */
    private data class Batch(
        val scope: HistoryPrefetchScope,
        val candidates: ArrayDeque<Candidate>,
        var remaining: Int,
    )

    /**
     * Ids the remote reports as running; startedAt is taken before the command is sent, so request
     * latency counts against the TTL.
     */
    private data class Running(
        val scope: HistoryPrefetchScope,
        val startedAt: Long,
        val ids: Set<String>,
    ) {
        val isFresh: Boolean
            get() = SystemClock.elapsedRealtime() - startedAt < RUNNING_SESSIONS_TTL_MS
    }

    /**
     * Caller's switch only; isEnabled also checks remote config, power save mode and whether a
     * conversation is open.
     */
    @Volatile
    private var enabled = false
    /**
     * One task at a time on this dispatcher serializes access to the maps and prefetchJob;
     * SupervisorJob keeps one failed launch from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    private lateinit var powerManager: PowerManager
    /**
     * A newer submission for the same link replaces the older one; insertion order decides which
     * link dirty.first() picks.
     */
    private val pendingListings = LinkedHashMap<RcLinkType, Listing>()
    private val runningSessions = LinkedHashMap<RcLinkType, Running>()
    private val transports = LinkedHashMap<RcLinkType, RemoteControlTransport>()
    /**
     * Non-null while a runLoop is active, so submit never starts a second loop.
     */
    private var prefetchJob: Job? = null

    fun initialize(application: Application) {
        // Also registers the link-key resolver and epoch provider used by HistoryPrefetchState.
        powerManager = application.getSystemService(Context.POWER_SERVICE) as PowerManager
        HistoryPrefetchState.storageKeyResolver = ::resolveLinkKey
        HistoryPrefetchState.epochProvider = { currentTimeMillis() }
    }

    fun setEnabled(value: Boolean) {
        enabled = value
        if (!value) {
            // Disabling calls nextEpoch on the shared state each time; enabling leaves that state
            // untouched.
            HistoryPrefetchState.nextEpoch()
        }
    }

    fun submit(
        items: List<ConversationVO>,
        requestScope: HistoryPrefetchScope,
    ) {
        // Pinned ids are read on the caller's thread; the enable, scope and count checks run later
        // inside the scope.
        val pinnedIds = ConversationStore.getPinnedConversationIds()
        val candidates = items.map {
            Candidate(
                id = it.id,
                updatedAt = it.updatedAt,
                pinned = it.id in pinnedIds,
            )
        }
        scope.launch {
            if (!isEnabled() || !requestScope.isDefaultScope || readPrefetchCount() == 0) return@launch
            pendingListings[requestScope.link] = Listing(requestScope, candidates)
            // A loop that is already running picks up the new listing on its next pass through
            // dirty += pendingListings.keys.
            if (prefetchJob == null) {
                prefetchJob = scope.launch { runLoop() }
            }
        }
    }

    private suspend fun runLoop() {
        try {
            // Every link with a capturable scope starts dirty, so links with no new listing still
            // get a batch built from a refreshed conversation list.
            val dirty = RcLinkType.entries
                .filter { HistoryPrefetchScope.capture(it) != null }
                .toMutableSet()
            val batches = LinkedHashMap<RcLinkType, Batch>()
            while (isEnabled() && (dirty.isNotEmpty() || pendingListings.isNotEmpty())) {
                dirty += pendingListings.keys
                if (dirty.isEmpty()) break
                val activeLinkType = AccioWorkServices.linkCoordinator.selectedLinkTypeFlow.value
                // The selected link goes first: with dirty {A, B} and B selected, B is processed
                // before A.
                val linkType = if (activeLinkType in dirty) activeLinkType else dirty.first()
                val scope = HistoryPrefetchScope.capture(linkType)
                if (scope == null ||
                    !AccioWorkServices.linkCoordinator.getRemoteManager(linkType).isConnected()
                ) {
                    // An unusable link also loses its pending listing, not just its dirty mark.
                    pendingListings.remove(linkType)
                    dirty.remove(linkType)
                    continue
                }
                // A listing captured under an older scope is dropped rather than applied to the
                // new one.
                val listing = pendingListings.remove(linkType)?.takeIf { it.scope == scope }
                var batch = batches[linkType]
                val needsBatch = batch == null || batch.scope != scope || listing != null
                if (needsBatch) {
                    // A rebuild under the same scope keeps the unspent budget: with count 3 and 1
                    // left, a new listing yields a batch with 1; a changed scope resets to
                    // readPrefetchCount.
                    val remaining = batch?.takeIf { it.scope == scope }?.remaining ?: readPrefetchCount()
                    batch = prepareBatch(scope, listing, remaining)
                    if (batch == null) {
                        // A failed refresh or an unavailable running snapshot clears the link
                        // until a later listing adds it back.
                        dirty.remove(linkType)
                        continue
                    }
                    batches[linkType] = batch
                }
                batch = batches[linkType] ?: continue

                if (batch.remaining <= 0 || batch.candidates.isEmpty()) {
                    dirty.remove(linkType)
                    continue
                }

                // The candidate is removed before its checks, so an ineligible one is not retried
                // within this batch.
                val candidate = batch.candidates.removeFirst()
                if (!isEligible(candidate.id) || !scope.isDefaultScope) continue
                if (ConversationRepository.hasPrefetchedHistory(
                        scope.namespace,
                        candidate.id,
                        candidate.updatedAt,
                    )
                ) {
                    // Cache hits are reported but do not use up the budget.
                    reportOutcome("cache_hit", scope, candidate, 0L)
                    continue
                }
                val ticket = HistoryPrefetchState.issueTicket(candidate.id) ?: continue
                // Suspends until the fetch finishes, so only one conversation is fetched at a
                // time.
                prefetchCandidate(linkType, scope, batch, candidate, ticket)
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // Any other exception ends the whole loop, not just the current candidate.
            DplLogger.logError(LOG_TAG, "Prefetch batch skipped: $exception")
        } finally {
            prefetchJob = null
            // Listings that arrived while the loop was ending start a new loop; otherwise they are
            // dropped.
            if (isEnabled() && pendingListings.isNotEmpty()) {
                prefetchJob = scope.launch { runLoop() }
            } else {
                pendingListings.clear()
            }
        }
    }

    private suspend fun prepareBatch(
        scope: HistoryPrefetchScope,
        listing: Listing?,
        remaining: Int,
    ): Batch? {
        // Uses the submitted candidates, or refreshes the conversation list for this link when
        // there is no listing; a failed refresh returns null.
        val candidates = listing?.candidates ?: run {
            val items = AccioWorkServices.featureCoordinator
                .refreshConversations(scope.link, emptyList(), forMessagePrefetch = true)
                .getOrNull() ?: return null
            val pinnedIds = ConversationStore.getPinnedConversationIds()
            items.map { Candidate(it.id, it.updatedAt, it.id in pinnedIds) }
        }
        // Running sessions are loaded before filtering so conversations active on the remote are
        // excluded.
        val running = loadRunningSessions(scope) ?: return null
        if (!isEnabled() || !scope.isDefaultScope || !running.isFresh) return null

        // Sorted newest first, with id as tie-break, before distinctBy, so the newest entry for a
        // duplicate id is kept. Pinned candidates come first, then up to readScanCount unpinned
        // ones.
        val eligible = candidates
            .filter { it.id.isNotBlank() }
            .filter { it.updatedAt > 0L }
            .filter { it.id !in running.ids }
            .filter { isEligible(it.id) }
            .sortedWith(
                compareByDescending<Candidate> { it.updatedAt }
                    .thenBy { it.id },
            )
            .distinctBy { it.id }
        // Pinned candidates are always kept; only the unpinned ones are capped by the scan count.
        val limited = eligible.filter { it.pinned } + eligible.filterNot { it.pinned }
            .take(readScanCount())
        return Batch(scope, ArrayDeque(limited), remaining)
    }

    private suspend fun prefetchCandidate(
        linkType: RcLinkType,
        scope: HistoryPrefetchScope,
        batch: Batch,
        candidate: Candidate,
        ticket: HistoryPrefetchState.Ticket,
    ) {
        // Rechecks with a snapshot that may be newer than the one prepareBatch used.
        val running = loadRunningSessions(scope)
        if (running == null ||
            !running.isFresh ||
            candidate.id in running.ids ||
            !isPrefetchAllowed(scope, candidate, ticket)
        ) {
            return
        }

        // Budget is spent before the fetch, so failed and discarded fetches still count.
        batch.remaining -= 1
        val startedAt = SystemClock.elapsedRealtime()
        reportOutcome(
            outcome = "request",
            scope = scope,
            candidate = candidate,
            durationMs = 0L,
        )

        try {
            val transport = transports.getOrPut(linkType) {
                RemoteControlTransport(AccioWorkServices.linkCoordinator.getRemoteManager(linkType))
            }
            val messages = withContext(Dispatchers.IO) {
                // The predicate passed to fetchMessages rechecks isPrefetchAllowed.
                HistoryMessagePrefetch.fetchMessages(transport, candidate.id) {
                    isPrefetchAllowed(scope, candidate, ticket)
                }
            }
            if (messages == null || !isPrefetchAllowed(scope, candidate, ticket)) {
                reportOutcome(
                    outcome = "discarded",
                    scope = scope,
                    candidate = candidate,
                    durationMs = 0L,
                )
                return
            }

            // Running sessions are reloaded after the fetch because the conversation may have
            // started running meanwhile; this returns without reporting an outcome.
            val latestRunning = loadRunningSessions(scope)
            if (latestRunning == null || candidate.id in latestRunning.ids || !isStillValid(latestRunning, scope, candidate, ticket)) {
                return
            }

            // isCurrent gives the repository a way to recheck validity when it saves.
            val saved = ConversationRepository.savePrefetchedHistory(
                namespace = scope.namespace,
                cid = candidate.id,
                updatedAt = candidate.updatedAt,
                messages = messages,
                ticket = ticket,
                isCurrent = {
                    isStillValid(latestRunning, scope, candidate, ticket)
                },
            )
            reportOutcome(
                outcome = if (saved) "saved" else "discarded",
                scope = scope,
                candidate = candidate,
                durationMs = SystemClock.elapsedRealtime() - startedAt,
            )
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            reportOutcome(
                outcome = if (isPrefetchAllowed(scope, candidate, ticket)) "failed" else "discarded",
                scope = scope,
                candidate = candidate,
                durationMs = 0L,
            )
        }
    }

    private suspend fun loadRunningSessions(scope: HistoryPrefetchScope): Running? {
        if (!isEnabled() || !scope.isDefaultScope) return null
        // A cached snapshot is reused only for the same scope and only while fresh.
        runningSessions[scope.link]?.let { cached ->
            if (cached.scope == scope && cached.isFresh) return cached
        }

        val startedAt = SystemClock.elapsedRealtime()
        val response = AccioWorkServices.linkCoordinator.getRemoteManager(scope.link)
            .sendCommand("running.sessions")
            .getOrNull()
            ?: return null
        // Scope is checked again because it can change while the command is in flight.
        if (!response.success || !scope.isDefaultScope) return null
        val ids = parseSessionIds(response.data?.result) ?: return null
        val running = Running(scope, startedAt, ids)
        // A slow reply produces an already-stale snapshot: started at 1000 ms and checked at 6500
        // ms, it is rejected and not cached.
        if (!running.isFresh) return null
        runningSessions[scope.link] = running
        return running
    }

    /**
     * Same as isPrefetchAllowed, but also requires the snapshot to still be fresh.
     */
    private fun isStillValid(
        running: Running,
        scope: HistoryPrefetchScope,
        candidate: Candidate,
        ticket: HistoryPrefetchState.Ticket,
    ): Boolean {
        return isPrefetchAllowed(scope, candidate, ticket) && running.isFresh
    }

    private fun isPrefetchAllowed(
        scope: HistoryPrefetchScope,
        candidate: Candidate,
        ticket: HistoryPrefetchState.Ticket,
    ): Boolean {
        return isEnabled() &&
            scope.isDefaultScope &&
            isEligible(candidate.id) &&
            HistoryPrefetchState.isTicketValid(ticket)
    }

    private fun isEnabled(): Boolean {
        if (!enabled) return false
        // Only "1" or "true" in any case enables prefetch; any other value, such as "yes",
        // disables it.
        val configValue = getConfig("enabled", "true")
        // Any open conversation blocks all prefetch, not just prefetch of that conversation.
        return (configValue == "1" || configValue.equals("true", ignoreCase = true)) &&
            !powerManager.isPowerSaveMode &&
            ConversationRepository.currentConversationId.isNullOrBlank()
    }

    private fun isEligible(conversationId: String): Boolean {
        // Any of these signals of live or pending activity excludes the conversation.
        if (ConversationRepository.currentConversationId == conversationId ||
            StreamingStateStore.isStreaming(conversationId) ||
            StreamingStateStore.isOptimistic(conversationId) ||
            MessageStore.isStreaming(conversationId) ||
            VideoTaskTracker.prunePending(conversationId) ||
            RequestStore.listForConversation(conversationId).isNotEmpty() ||
            PermissionRequestStore.getPermissionRequestsByConversationId(conversationId).isNotEmpty() ||
            ApprovalRequestStore.getRequestsForConversation(conversationId).isNotEmpty()
        ) {
            return false
        }

        // A message counts as pending when its metadata "is_pending" reads "true" or "1" in any
        // case; missing metadata counts as not pending.
        return MessageStore.getMessages(conversationId).none { message ->
            message.streaming ||
                message.status == Status.SENDING ||
                message.status == Status.PENDING ||
                message.metadata?.get("is_pending")?.toString()?.lowercase() in setOf("true", "1")
        }
    }

    /**
     * Writes a verbose log line and a "history_prefetch" tech event; the conversation id goes only
     * into the log.
     */
    private fun reportOutcome(
        outcome: String,
        scope: HistoryPrefetchScope,
        candidate: Candidate,
        durationMs: Long,
    ) {
        DplLogger.logVerbose(
            LOG_TAG,
            "outcome=$outcome link=${scope.link} cid=${candidate.id} durationMs=$durationMs",
        )
        RemoteEventReporter.trackTechEvent(
            "history_prefetch",
            mapOf(
                "outcome" to outcome,
                "rcLinkType" to scope.link.name,
                "pinned" to candidate.pinned.toString(),
                "durationMs" to durationMs.toString(),
            ),
        )
    }

    private fun resolveLinkKey(conversationId: String): String? {
        // A conversation with no recorded link falls back to the selected link.
        val linkType = ConversationStateStore.getLinkType(conversationId)
            ?: AccioWorkServices.linkCoordinator.selectedLinkTypeFlow.value
        return HistoryPrefetchScope.buildAgentKey(linkType)
    }

    private fun currentTimeMillis(): Long {
        // Returns the feature scope resolver's space epoch; initialize installs this as the epoch
        // provider.
        return AccioWorkServices.featureScopeResolver.currentSpaceEpoch()
    }

    /**
     * Values are clamped to their ranges, and non-numeric text falls back to the default: "25"
     * gives 10 and "abc" gives 3; scan count is clamped to 0..100.
     */
    private fun readPrefetchCount(): Int = getConfig("count", "3").toIntOrNull()?.coerceIn(0, 10) ?: 3
    private fun readScanCount(): Int = getConfig("scan_count", "10").toIntOrNull()?.coerceIn(0, 100) ?: 10
    /**
     * Keys are looked up under the "accio_work_agent_config" namespace with the
     * "android_history_prefetch_" prefix.
     */
    private fun getConfig(key: String, defaultValue: String): String {
        return OrangeConfig.getInstance().getConfig(
            "accio_work_agent_config",
            "android_history_prefetch_$key",
            defaultValue
        )
    }

    /**
     * Accepts a JSON object or JSON text. A missing "sessions" array, a parse error, or any entry
     * without a non-blank string conversationId makes the whole result null, and
     * loadRunningSessions then returns null. An empty array gives an empty set.
     */
    private fun parseSessionIds(result: Any?): Set<String>? {
        return runCatching {
            val root = when (result) {
                is JSONObject -> result
                is String -> JSON.parseObject(result)
                else -> null
            } ?: return null
            val sessions = root["sessions"] as? JSONArray ?: return null
            sessions.map { item ->
                ((item as? JSONObject)?.get("conversationId") as? String)
                    ?.takeIf { it.isNotBlank() }
                    ?: return null
            }.toSet()
        }.getOrNull()
    }
}
