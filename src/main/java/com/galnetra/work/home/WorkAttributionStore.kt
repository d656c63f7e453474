/*
 * Queues agent decisions parsed from JSON records and tracks, per install, account and space,
 * which of them have been claimed, sent or handled. Activate-flow decisions persist as a JSON
 * array in SharedPreferences, with a one-time migration from a single older record. Link-flow
 * decisions, completed link ids, scope sets and callbacks live in companion-object state that
 * every instance shares under one lock. A record enters through accept, is bound to an account and
 * space by bindDecision, is claimed with claimAutoSend or claimChat, and is finished with
 * completeChat or releaseAutoSend, both of which go through markHandled. isTerminal reads the
 * completed and handled sets plus older single-value and per-account keys, so a handled id is
 * ignored on later accepts unless resolveAccount allows its recovery.
 */
package com.galnetra.work.home

import android.content.Context
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import org.json.JSONArray
import org.json.JSONObject
import unnamed.WorkLogger
import java.util.Locale

/**
 * Keeps pending agent decisions in a durable queue in SharedPreferences; link-flow decisions,
 * scope claims and callbacks are kept in memory. A queue entry is removed once it is marked
 * handled. Scope claims never complete a decision by themselves.
 */
class WorkAttributionStore(context: Context) {
    /**
     * Uses the application context so the store holds no shorter-lived context; the preferences
     * are private to the app.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * One pending decision. consumptionId is the key that every lookup, callback and completion
     * uses: the parser makes it equal installId for activate flows and link: plus linkRequestId
     * for link flows. Account and space stay null until bound.
     */
    data class Decision(
        val installId: String,
        val agentType: String,
        val autoSend: Boolean,
        val query: String?,
        val src: String?,
        val savedAt: Long,
        val accountId: String?,
        val spaceKey: String?,
        val receiveReported: Boolean = false,
        val flowType: String = FLOW_ACTIVATE,
        val consumptionId: String = installId,
        val linkRequestId: String? = null,
    ) {
        // True for link flows, and also for any decision that carries a linkRequestId, even when
        // its flowType is activate.
        val isLinkFlow: Boolean get() = linkRequestId != null || flowType == FLOW_LINK
    }

    /**
     * Validates one JSON record into a Decision, returning null for any record that breaks a rule
     * instead of throwing.
     */
    class DecisionParser {
        /**
         * Identity of a claim: the same install under another account or space is a different key.
         * Equality comes from the data-class fields, which the companion scope sets rely on.
         */
        data class ScopeKey(val installId: String, val accountId: String, val spaceKey: String) {
            /**
             * Overrides only the text form; equals and hashCode still come from the three fields.
             */
            override fun toString(): String =
                "Opening(installId=$installId, accountId=$accountId, spaceKey=$spaceKey)"
        }

        /**
         * Returns only a trimmed, non-blank string value. Numbers, booleans and nulls under the
         * key give null, which is why autoSend must be stored as the text true or false.
         */
        private fun JSONObject.text(key: String): String? =
            (opt(key) as? String)?.trim()?.takeIf { it.isNotBlank() }

        /**
         * Any exception from malformed JSON is caught by runCatching and turns into null.
         */
        fun parseDecision(raw: String): Decision? = runCatching {
            val json = JSONObject(raw)
            // An over-long id rejects the whole record instead of being truncated; for example, a
            // 300-character appInstallId returns null.
            val installId = json.text("appInstallId")?.takeIf { it.length <= 256 } ?: return@runCatching null
            val agentType = json.text("agentType")?.takeIf { it.length <= 128 } ?: return@runCatching null
            val autoSendText = json.text("autoSend")
            if (autoSendText != "true" && autoSendText != "false") return@runCatching null
            // A query over MAX_QUERY_LENGTH becomes null. The next check then rejects auto-send
            // records, while other records are kept without a query.
            val query = json.text("query")?.takeIf { it.length <= MAX_QUERY_LENGTH }
            if (autoSendText == "true" && query == null) return@runCatching null
            // flowType is case-insensitive, so link becomes LINK; a missing flowType rejects the
            // record.
            val flowType = json.text("flowType")?.uppercase(Locale.ROOT) ?: return@runCatching null
            if (flowType != FLOW_ACTIVATE && flowType != FLOW_LINK) return@runCatching null
            val linkRequestId = json.text("linkRequestId")
            if (flowType == FLOW_LINK && linkRequestId == null) return@runCatching null
            // Example: flowType LINK with linkRequestId r7 needs consumptionId link:r7, and an
            // activate record needs consumptionId equal to appInstallId. A supplied consumptionId
            // that differs is rejected. An installId starting with link: is also rejected, so
            // activate ids can never collide with link ids.
            val defaultConsumptionId = if (flowType == FLOW_LINK) "$LINK_PREFIX$linkRequestId" else installId
            val consumptionId = json.text("consumptionId") ?: defaultConsumptionId
            if (consumptionId != defaultConsumptionId || installId.startsWith(LINK_PREFIX)) return@runCatching null

            Decision(
                installId = installId,
                agentType = agentType,
                autoSend = autoSendText == "true",
                query = query,
                src = json.text("src"),
                savedAt = json.optLong("savedAt"),
                accountId = json.text("accountId"),
                spaceKey = json.text("spaceKey"),
                receiveReported = json.optBoolean("receiveReported", false),
                flowType = flowType,
                consumptionId = consumptionId,
                linkRequestId = linkRequestId,
            )
        }.getOrNull()
    }

    /**
     * Looks up installId as a consumption key, so only activate decisions can match. An unbound
     * decision, with a null account or space, never matches a scope.
     */
    fun findForScope(installId: String, accountId: String, spaceKey: String): Decision? =
        findDecision(installId)?.takeIf { it.accountId == accountId && it.spaceKey == spaceKey }

    /**
     * Searches the persisted queue first, then the in-memory link decisions; a read may migrate
     * the older single record (see loadDecisions).
     */
    fun findDecision(consumptionId: String): Decision? =
        allDecisions().firstOrNull { it.consumptionId == consumptionId }

    /**
     * Returns the oldest decision that is not excluded, and null when none is left. On equal
     * savedAt an activate decision wins over a link one; for example, link:a and b both at savedAt
     * 5 picks b.
     */
    fun pickNextDecision(excludingConsumptionIds: Set<String> = emptySet()): Decision? = synchronized(lock) {
        val candidates = allDecisions()
            .filterNot { excludingConsumptionIds.contains(it.consumptionId) }
        candidates
            .minWithOrNull(
                compareBy<Decision> { it.savedAt }
                    .thenBy { if (it.consumptionId.startsWith(LINK_PREFIX)) 1 else 0 },
            )
    }

    /**
     * Keeps one callback per consumption id, so a later registration replaces the earlier one.
     * Null callbacks are ignored. Holds no lock itself; accept calls it under the lock.
     */
    fun registerCallback(consumptionId: String, callback: Runnable?) {
        if (callback != null) pendingCallbacks = pendingCallbacks + (consumptionId to callback)
    }

    /**
     * Removes the entry only if the stored callback is the same instance. A rollback by one caller
     * therefore cannot remove a callback that another caller registered later.
     */
    fun unregisterCallback(consumptionId: String, callback: Runnable?) {
        if (callback != null && pendingCallbacks[consumptionId] === callback) {
            pendingCallbacks = pendingCallbacks - consumptionId
        }
    }

    /**
     * A callback that throws is logged and swallowed, so the surrounding state change still
     * completes.
     */
    private fun runCallbackSafely(callback: Runnable?) {
        try {
            callback?.run()
        } catch (_: Throwable) {
            WorkLogger.warn("work_store_callback", "result=failed")
        }
    }

    /**
     * Removes the entry before running it, so a re-entrant call made from inside the callback
     * cannot find and run it again.
     */
    private fun removeAndRunCallback(consumptionId: String) {
        val callback = pendingCallbacks[consumptionId]
        pendingCallbacks = pendingCallbacks - consumptionId
        runCallbackSafely(callback)
    }

    /**
     * Blocks and acknowledges the scope together. claimChat and claimAutoSend then refuse every
     * scope of this install, and completeChat accepts this scope as reserved.
     */
    fun blockScope(installId: String, accountId: String, spaceKey: String) = synchronized(lock) {
        val scope = DecisionParser.ScopeKey(installId, accountId, spaceKey)
        blockedScopes = blockedScopes + scope
        acknowledgedScopes = acknowledgedScopes + scope
    }

    /**
     * Acknowledging alone stops claimAutoSend for this exact scope but leaves claimChat open.
     */
    fun acknowledgeScope(installId: String, accountId: String, spaceKey: String) = synchronized(lock) {
        acknowledgedScopes = acknowledgedScopes + DecisionParser.ScopeKey(installId, accountId, spaceKey)
    }

    /**
     * Intervention marks live only in process memory; null or blank accounts never match.
     */
    fun hasIntervention(accountId: String?, environmentId: String, spaceKey: String? = null): Boolean {
        val key = interventionKey(accountId, environmentId, spaceKey) ?: return false
        return synchronized(lock) { key in interventionKeys }
    }

    fun markIntervention(accountId: String?, environmentId: String, spaceKey: String? = null) {
        val key = interventionKey(accountId, environmentId, spaceKey) ?: return
        synchronized(lock) { interventionKeys = interventionKeys + key }
    }

    /**
     * Blocks every decision of the account on the home [environmentId] (used when the user
     * intervened without a confirmed space). Blank or null accounts block nothing.
     */
    fun blockScope(accountId: String?, environmentId: String) {
        // Builds the same account:environmentId key that isScopeBlocked reads; a blank account
        // returns before any state changes. Nothing in this class removes entries from the set.
        val key = accountId?.takeIf(String::isNotBlank)?.let { "$it:$environmentId" } ?: return
        synchronized(lock) { blockedHomeScopes = blockedHomeScopes + key }
    }

    /**
     * Returns false for null or blank accounts, matching blockScope, which never stores them.
     */
    fun isScopeBlocked(accountId: String?, environmentId: String): Boolean {
        val key = accountId?.takeIf(String::isNotBlank)?.let { "$it:$environmentId" } ?: return false
        return synchronized(lock) { key in blockedHomeScopes }
    }

    /**
     * Marks that the history row of this install's chat is pending for the scope. True only the
     * first time, so the row is added once.
     */
    fun markHistoryPending(installId: String, accountId: String, spaceKey: String): Boolean = synchronized(lock) {
        // Check and insert happen under the same lock, so two concurrent callers cannot both get
        // true.
        val scope = DecisionParser.ScopeKey(installId, accountId, spaceKey)
        if (scope in historyPendingScopes) return false
        historyPendingScopes = historyPendingScopes + scope
        true
    }

    /**
     * Entry point for a raw record. Steps run in this order: parse, bind to the caller's account
     * and space, decide recovery, short-circuit terminal ids, then merge into an existing decision
     * or enqueue a new one. Also returns true for an already terminal id, because the callback
     * then runs at once.
     */
    fun accept(
        raw: String,
        accountId: String? = null,
        spaceKey: String? = null,
        onConsumed: Runnable? = null,
    ): Boolean = synchronized(lock) {
        val parsed = parser.parseDecision(raw) ?: run {
            WorkLogger.warn("work_store", "result=rejected reason=invalid_record")
            return false
        }
        // The account and space from the JSON are replaced by the arguments; blank arguments
        // become null, leaving the decision unbound.
        val withBinding = parsed.copy(
            accountId = accountId?.takeIf(String::isNotBlank),
            spaceKey = spaceKey?.takeIf(String::isNotBlank),
        )
        // Link ids are never recovered. For activate ids, resolveAccount names the account that
        // handled but never auto-sent this install, provided that account has an intervention
        // recorded.
        val legacyInstallId =
            if (withBinding.consumptionId.startsWith(LINK_PREFIX)) null else resolveAccount(withBinding)
        // Recovery needs a known account, so the record is refused without being stored until the
        // caller supplies one.
        if (legacyInstallId != null && accountId.isNullOrBlank()) {
            WorkLogger.info("work_store", "result=waiting reason=legacy_account_unknown")
            return false
        }
        // Recovery applies only when the caller's account is the resolved one; for any other
        // account the terminal check below still ignores the record.
        val recoveredAutoLegacy = legacyInstallId != null && legacyInstallId == accountId
        // A terminal id is acknowledged, not stored: the callback runs immediately and the caller
        // sees success.
        if (isTerminal(withBinding.consumptionId) && !recoveredAutoLegacy) {
            runCallbackSafely(onConsumed)
            WorkLogger.info("work_store", "result=ignored reason=terminal agentType=${withBinding.agentType}")
            return true
        }
        // Registered before saving so that a later markHandled finds it once the decision is
        // stored; each failure path below removes it again.
        registerCallback(withBinding.consumptionId, onConsumed)
        val existing = findDecision(withBinding.consumptionId)
        if (existing != null) {
            // A repeated record only fills in linkRequestId; savedAt, binding and the other stored
            // fields are kept. An update is emitted only when something changed.
            val enriched = existing.copy(
                linkRequestId = withBinding.linkRequestId ?: existing.linkRequestId,
            )
            val ok = enriched == existing || replaceDecision(enriched)
            if (!ok) unregisterCallback(withBinding.consumptionId, onConsumed)
            if (ok && enriched != existing) updates.tryEmit(Unit)
            return ok
        }
        // Forces savedAt above every stored value so pickNextDecision keeps arrival order.
        // Example: a stored maximum of 100 and an incoming savedAt of 0 gives 101, while an
        // incoming 500 stays 500. With nothing stored, the fallback of Long.MIN_VALUE plus one
        // never wins.
        val nextSavedAt = maxOf(withBinding.savedAt, (allDecisions().maxOfOrNull { it.savedAt } ?: Long.MIN_VALUE) + 1)
        val decision = withBinding.copy(savedAt = nextSavedAt)
        // Link decisions go to process memory only and cannot fail; activate decisions are written
        // to preferences, where the commit can fail.
        val ok = if (decision.consumptionId.startsWith(LINK_PREFIX)) {
            linkDecisions = linkDecisions + decision
            true
        } else {
            // Writes the whole queue with the new decision appended. During recovery, the same
            // commit also removes the install from the owner's handled set.
            persistQueue(
                decisions = loadDecisions() + decision,
                recoverLegacy = recoveredAutoLegacy,
                recoveryOwner = legacyInstallId,
                recoveredInstallId = decision.installId,
            )
        }
        if (!ok) unregisterCallback(decision.consumptionId, onConsumed)
        if (ok) updates.tryEmit(Unit)
        if (ok && recoveredAutoLegacy) {
            WorkLogger.info("work_store", "result=recovered reason=legacy_unsent_intervention")
        }
        // Logs only the query's presence and length, never its text.
        WorkLogger.info(
            "work_store",
            "result=${if (ok) "saved" else "failed"} agentType=${decision.agentType} " +
                "autoSend=${decision.autoSend} hasQuery=${!decision.query.isNullOrBlank()} " +
                "queryLength=${decision.query?.length ?: 0}",
        )
        ok
    }

    /**
     * Matches by consumptionId and fails when the id is absent, so it never inserts. Holds no lock
     * of its own; the callers in this class hold the lock. A persisted replacement returns the
     * commit result.
     */
    fun replaceDecision(decision: Decision): Boolean {
        if (decision.consumptionId.startsWith(LINK_PREFIX)) {
            val index = linkDecisions.indexOfFirst { it.consumptionId == decision.consumptionId }
            if (index < 0) return false
            linkDecisions = linkDecisions.toMutableList().also { it[index] = decision }
            return true
        }
        val queue = loadDecisions().toMutableList()
        val index = queue.indexOfFirst { it.consumptionId == decision.consumptionId }
        if (index < 0) return false
        queue[index] = decision
        return prefs.edit().putString(PENDING_QUEUE_KEY, encodeQueue(queue)).commit()
    }

    /**
     * Binds an activate decision to one account and space. Returns null when the decision is
     * missing, an argument is blank or an existing binding differs. Rebinding to the same values
     * returns the stored decision without a write.
     */
    fun bindDecision(installId: String, accountId: String?, spaceKey: String?): Decision? =
        synchronized(lock) {
            val existing = findDecision(installId) ?: return null
            val binding = DecisionParser.ScopeKey(
                installId,
                accountId?.takeIf(String::isNotBlank) ?: return null,
                spaceKey?.takeIf(String::isNotBlank) ?: return null,
            )
            // A partial binding may be completed: for example, stored account a with a null space
            // accepts space s, but stored account a rejects account b.
            if (existing.accountId != null && existing.accountId != binding.accountId) return null
            if (existing.spaceKey != null && existing.spaceKey != binding.spaceKey) return null
            // Drops a queue entry whose id is already terminal so it cannot be picked again.
            if (isTerminal(installId)) {
                removeDecision(installId)
                return null
            }
            if (existing.accountId == binding.accountId && existing.spaceKey == binding.spaceKey) return existing
            val bound = existing.copy(accountId = binding.accountId, spaceKey = binding.spaceKey)
            return if (replaceDecision(bound)) bound else null
        }

    /**
     * Grants auto-send to a scope at most once. The decision must be bound to exactly this scope,
     * be auto-send and not be terminal, and no scope of the install may be blocked. Adding the
     * scope to acknowledgedScopes is what makes a second call return false.
     */
    fun claimAutoSend(installId: String, accountId: String, spaceKey: String): Boolean = synchronized(lock) {
        val decision = findForScope(installId, accountId, spaceKey) ?: return false
        if (!decision.autoSend || isTerminal(installId)) return false
        if (blockedScopes.any { it.installId == installId }) return false
        val scope = DecisionParser.ScopeKey(installId, accountId, spaceKey)
        if (scope in acknowledgedScopes) return false
        acknowledgedScopes = acknowledgedScopes + scope
        true
    }

    /**
     * Reserves the install for a chat submit by putting the scope in blockedScopes. Because any
     * blocked scope of the install rejects the call, a second claim for any account or space fails
     * while the reservation is held.
     */
    fun claimChat(installId: String, accountId: String, spaceKey: String): Boolean = synchronized(lock) {
        if (isTerminal(installId)) {
            WorkLogger.info("chat_claim", "result=rejected reason=terminal")
            return false
        }
        if (blockedScopes.any { it.installId == installId }) {
            WorkLogger.info("chat_claim", "result=rejected reason=terminal")
            return false
        }
        val scope = DecisionParser.ScopeKey(installId, accountId, spaceKey)
        val decision = findForScope(installId, accountId, spaceKey)
        if (decision == null) {
            WorkLogger.info("chat_claim", "result=rejected reason=scope_or_pending_mismatch")
            return false
        }
        if (decision.autoSend && !decision.query.isNullOrBlank()) {
            blockedScopes = blockedScopes + scope
            return true
        }
        WorkLogger.info("chat_claim", "result=rejected reason=not_sendable")
        false
    }

    /**
     * Gives back a scope claimChat reserved when the chat submit was never accepted, so the
     * decision can be claimed again. False when the scope holds no reservation.
     */
    fun release(installId: String, accountId: String, spaceKey: String): Boolean = synchronized(lock) {
        // Removes only this exact scope; reservations for other scopes of the install remain.
        val scope = DecisionParser.ScopeKey(installId, accountId, spaceKey)
        if (scope !in blockedScopes) return false
        blockedScopes = blockedScopes - scope
        true
    }

    /**
     * Sets receiveReported once per decision. Returns true only for the write that flips it, and
     * false when it is already set, the decision is not bound to this scope, the id is terminal or
     * the commit fails.
     */
    fun markReceiveReported(installId: String, accountId: String, spaceKey: String): Boolean =
        synchronized(lock) {
            if (accountId.isBlank() || spaceKey.isBlank() || isTerminal(installId)) return false
            val decision = findForScope(installId, accountId, spaceKey) ?: return false
            if (decision.receiveReported) return false
            replaceDecision(decision.copy(receiveReported = true))
        }

    /**
     * Holds no lock itself; bindDecision calls it under the lock. Link ids are dropped from memory
     * and activate ids by rewriting the queue; an unknown id returns false.
     */
    fun removeDecision(consumptionId: String): Boolean {
        val decision = findDecision(consumptionId) ?: return false
        if (decision.consumptionId.startsWith(LINK_PREFIX)) {
            linkDecisions = linkDecisions.filterNot { it.consumptionId == consumptionId }
            return true
        }
        val queue = loadDecisions().filterNot { it.consumptionId == consumptionId }
        return prefs.edit().putString(PENDING_QUEUE_KEY, encodeQueue(queue)).commit()
    }

    /**
     * Completes a chat reserved by claimChat or blockScope. If the decision is gone, success is
     * reported when the id is already terminal, so a repeated completion returns true.
     */
    fun completeChat(installId: String, accountId: String, spaceKey: String): Boolean = synchronized(lock) {
        val scope = DecisionParser.ScopeKey(installId, accountId, spaceKey)
        if (scope !in blockedScopes) return false
        val decision = findForScope(installId, accountId, spaceKey) ?: return isTerminal(installId)
        if (!decision.autoSend) return false
        // markHandled removes every reservation of the install; the success branch then adds this
        // scope back to both sets. After completion only this scope stays blocked and
        // acknowledged, and later claims for it fail.
        markHandled(decision, accountId).also {
            if (it) {
                acknowledgedScopes = acknowledgedScopes + scope
                blockedScopes = blockedScopes + scope
            }
        }
    }

    /**
     * Finishes a non-auto-send decision for an account; the decision's stored account, if any,
     * must match. A missing decision reports whether its id is already terminal.
     */
    fun releaseAutoSend(installId: String, accountId: String): Boolean = synchronized(lock) {
        if (accountId.isBlank()) return false
        val decision = findDecision(installId) ?: return isTerminal(installId)
        if (decision.autoSend || (decision.accountId != null && decision.accountId != accountId)) return false
        // On success, every acknowledgement of this install under the account is cleared, across
        // all spaces.
        markHandled(decision, accountId).also { released ->
            if (released) {
                acknowledgedScopes = acknowledgedScopes
                    .filterNot { it.installId == installId && it.accountId == accountId }
                    .toSet()
            }
        }
    }

    /**
     * The single completion path. For an activate id, one commit adds the id to the completed set
     * and the account's handled set, writes the queue without it and drops the older single
     * record. If the commit fails, nothing in memory changes and the callback stays registered.
     */
    private fun markHandled(decision: Decision, accountId: String): Boolean {
        val ok = if (decision.consumptionId.startsWith(LINK_PREFIX)) {
            linkDecisions = linkDecisions.filterNot { it.consumptionId == decision.consumptionId }
            completedLinks = completedLinks + decision.consumptionId
            true
        } else {
            val queue = loadDecisions().filterNot { it.consumptionId == decision.consumptionId }
            prefs.edit()
                .putStringSet(COMPLETED_KEY, getCompletedInstalls() + decision.consumptionId)
                .putStringSet(handledKey(accountId), getHandledInstalls(accountId) + decision.consumptionId)
                .putString(PENDING_QUEUE_KEY, encodeQueue(queue))
                .remove(LEGACY_PENDING_KEY)
                .commit()
        }
        if (ok) {
            // For activate decisions consumptionId equals installId, so this clears every
            // reservation of the install.
            blockedScopes = blockedScopes
                .filterNot { it.installId == decision.consumptionId }
                .toSet()
            removeAndRunCallback(decision.consumptionId)
            updates.tryEmit(Unit)
        }
        return ok
    }

    /**
     * Writes the queue and clears the older single record in one commit, so the two never coexist
     * after a write.
     */
    private fun persistQueue(
        decisions: List<Decision>,
        recoverLegacy: Boolean,
        recoveryOwner: String?,
        recoveredInstallId: String,
    ): Boolean {
        val edit = prefs.edit()
            .putString(PENDING_QUEUE_KEY, encodeQueue(decisions))
            .remove(LEGACY_PENDING_KEY)
        if (recoverLegacy && recoveryOwner != null) {
            // Removes one of the handled marks that isTerminal checks for this install.
            edit.putStringSet(handledKey(recoveryOwner), getHandledInstalls(recoveryOwner) - recoveredInstallId)
        }
        return edit.commit()
    }

    /**
     * Persisted activate decisions followed by in-memory link decisions; each call parses the
     * preferences again.
     */
    fun allDecisions(): List<Decision> = loadDecisions() + linkDecisions

    /**
     * Copies the set that preferences return, so adding to it builds a new set.
     */
    fun getCompletedInstalls(): Set<String> =
        prefs.getStringSet(COMPLETED_KEY, emptySet())?.toSet() ?: emptySet()

    private fun getHandledInstalls(accountId: String): Set<String> =
        prefs.getStringSet(handledKey(accountId), emptySet())?.toSet() ?: emptySet()

    /**
     * The queue key wins whenever it is present. Otherwise the older single record is migrated
     * into a one-element queue if it is a valid activate decision, and deleted if it is invalid.
     * Either way the older key is removed, so migration happens once.
     */
    private fun loadDecisions(): List<Decision> {
        prefs.getString(PENDING_QUEUE_KEY, null)?.let { return parseQueue(it) }
        val legacy = prefs.getString(LEGACY_PENDING_KEY, null) ?: return emptyList()
        val decision = parser.parseDecision(legacy)
            ?.takeIf { it.flowType == FLOW_ACTIVATE && !it.consumptionId.startsWith(LINK_PREFIX) }
        if (decision == null) {
            prefs.edit().remove(LEGACY_PENDING_KEY).commit()
            WorkLogger.warn("work_store_load", "result=cleared reason=invalid_legacy_record")
            return emptyList()
        }
        prefs.edit()
            .putString(PENDING_QUEUE_KEY, encodeQueue(listOf(decision)))
            .remove(LEGACY_PENDING_KEY)
            .commit()
        return listOf(decision)
    }

    /**
     * The parser revalidates every element and drops link-flow or invalid entries; an error in the
     * array itself yields an empty list.
     */
    private fun parseQueue(raw: String): List<Decision> = runCatching {
        val array = JSONArray(raw)
        (0 until array.length()).mapNotNull { index ->
            parser.parseDecision(array.getJSONObject(index).toString())
                ?.takeIf { it.flowType == FLOW_ACTIVATE && !it.consumptionId.startsWith(LINK_PREFIX) }
        }
    }.getOrDefault(emptyList())

    /**
     * Turns each decision into a JSON string and then into a JSONObject, so the array holds
     * objects, which parseQueue reads back with getJSONObject.
     */
    private fun encodeQueue(decisions: List<Decision>): String =
        JSONArray().apply { decisions.forEach { put(JSONObject(encodeDecision(it))) } }.toString()

    /**
     * Mirrors the parser's field names. autoSend is written as text because the parser reads only
     * strings. query is written only for auto-send decisions, so a stored non-auto-send decision
     * loses its query. Null optional fields are left out and read back as null.
     */
    private fun encodeDecision(decision: Decision): String = JSONObject().apply {
        put("appInstallId", decision.installId)
        put("agentType", decision.agentType)
        put("autoSend", decision.autoSend.toString())
        if (decision.autoSend) put("query", decision.query)
        decision.src?.let { put("src", it) }
        put("savedAt", decision.savedAt)
        put("receiveReported", decision.receiveReported)
        put("flowType", decision.flowType)
        put("consumptionId", decision.consumptionId)
        decision.linkRequestId?.let { put("linkRequestId", it) }
        decision.accountId?.let { put("accountId", it) }
        decision.spaceKey?.let { put("spaceKey", it) }
    }.toString()

    /**
     * Per-account handled-set key; isTerminal and resolveAccount also scan for it by prefix.
     */
    private fun handledKey(accountId: String) = "handled_by_account:$accountId"
    /**
     * A null space maps to an empty suffix, so null and empty spaces share one key; null or blank
     * accounts give no key.
     */
    private fun interventionKey(accountId: String?, environmentId: String, spaceKey: String?): String? =
        accountId?.takeIf(String::isNotBlank)?.let { "user_intervention:$it:$environmentId:${spaceKey.orEmpty()}" }

    /**
     * Link ids are terminal only within this process, through completedLinks. Activate ids are
     * terminal if they are in the completed set, stored under either single-value key, or present
     * in any account's handled or auto-sent set.
     */
    private fun isTerminal(consumptionId: String): Boolean =
        if (consumptionId.startsWith(LINK_PREFIX)) consumptionId in completedLinks
        else consumptionId in getCompletedInstalls() ||
            prefs.getString("handled", null) == consumptionId ||
            prefs.getString("auto_sent", null) == consumptionId ||
            findAccountKeys("handled_by_account:", consumptionId).isNotEmpty() ||
            findAccountKeys("auto_sent_by_account:", consumptionId).isNotEmpty()

    /**
     * Scans every preference entry and returns the account suffix of each prefixed set that
     * contains the id; the cost grows with the number of stored keys.
     */
    private fun findAccountKeys(prefix: String, installId: String): Set<String> =
        prefs.all.filter { (key, value) ->
            key.startsWith(prefix) && value is Set<*> && value.any { it == installId }
        }.keys.map { it.removePrefix(prefix) }.toSet()

    // Account that handled an unsent auto-send install and has a recorded user intervention, if any.
    private fun resolveAccount(decision: Decision): String? {
        // Only auto-send installs that were handled but neither completed nor auto-sent qualify.
        // With several handled accounts, the first from an unordered set is taken. That account is
        // returned only if some preference key starting with user_intervention: and the account
        // holds a positive Long.
        val installId = decision.installId
        if (!decision.autoSend ||
            installId in getCompletedInstalls() ||
            prefs.getString("handled", null) == installId ||
            prefs.getString("auto_sent", null) == installId ||
            findAccountKeys("auto_sent_by_account:", installId).isNotEmpty()
        ) return null
        val accounts = findAccountKeys("handled_by_account:", installId)
        val account = accounts.firstOrNull() ?: return null
        return account.takeIf { expected ->
            prefs.all.any { (key, value) -> key.startsWith("user_intervention:$expected:") && value is Long && value > 0L }
        }
    }

    private val parser = DecisionParser()

    /**
     * All mutable state here, including the lock, belongs to the class rather than an instance.
     * Every WorkAttributionStore in the process shares the same scopes, link decisions and
     * callbacks, and these in-memory parts reset when the process ends.
     */
    companion object {
        private const val PREFS_NAME = "work_attribution_agent_v1"
        private const val PENDING_QUEUE_KEY = "pending_queue"
        private const val LEGACY_PENDING_KEY = "pending"
        private const val COMPLETED_KEY = "completed_installations_v2"
        private const val FLOW_ACTIVATE = "ACTIVATE"
        private const val FLOW_LINK = "LINK"
        private const val LINK_PREFIX = "link:"
        // Public; parseDecision drops longer queries.
        const val MAX_QUERY_LENGTH = 4000
        private val lock = Any()
        private var acknowledgedScopes: Set<DecisionParser.ScopeKey> = emptySet()
        private var blockedScopes: Set<DecisionParser.ScopeKey> = emptySet()
        private var interventionKeys: Set<String> = emptySet()
        private var blockedHomeScopes: Set<String> = emptySet()
        private var historyPendingScopes: Set<DecisionParser.ScopeKey> = emptySet()
        private var linkDecisions: List<Decision> = emptyList()
        private var completedLinks: Set<String> = emptySet()
        private var pendingCallbacks: Map<String, Runnable> = emptyMap()
        // One extra buffer slot lets tryEmit succeed without suspending while a collector is busy.
        // Further signals then fail and are dropped, which coalesces bursts.
        private val updates = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
        val updateFlow: SharedFlow<Unit> = updates
    }
}
