/*
 * Decides which conversation option the home screen shows for the selected agent, choosing among a
 * pending exhibition source intent, the user's own pick and a clock-driven automatic option.
 * applyPendingIntent checks its prerequisites, stores an intent on LinkTracker, switches the agent
 * if needed and then runs syncConversationOptions. The sync reads ConversationOptionsCache: a
 * fallback catalog is shown provisionally through cacheOptions, and a target-scoped catalog
 * replaces it, consumes the stored intent and tells the host once the provisional state ends.
 * Picks and matched intents carry scope keys, so they drop out when the account, link type,
 * environment or agent changes.
 */
package com.galnetra.work.home

import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.agentinstall.AccioWorkConversationOption
import com.galnetra.work.sdk.agentinstall.AccioWorkConversationOptionsCatalog
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import unnamed.AccioWorkConversationOptionIntent as ConversationOptionIntent
import unnamed.ConversationOptionsCache
import unnamed.DplLogger
import unnamed.ExhibitionAgentMatcher
import unnamed.ExhibitionEvents
import unnamed.LanguageManager
import unnamed.LinkTracker
import unnamed.ExhibitionSrcNotifier as PendingExhibitionSourceStore
import unnamed.SessionTracker

class AccioWorkExhibitionCoordinator(
    private val host: Host
) {
    /**
     * Holds the device scope key of cachedCatalog, or null when nothing is shown or a fresh sync
     * must be forced.
     */
    var cachedScope: String? = null
        private set
    var cachedCatalog: AccioWorkConversationOptionsCatalog? = null
        private set
    /**
     * True only while the shown catalog came from the fallback lookup in cacheOptions; a
     * target-scoped catalog sets it back to false.
     */
    private var optionsCached = false
    private var selectedOptionId: String? = null
    /**
     * A user pick made through selectOption; it lasts across syncs only while its scope key
     * matches and the option stays available.
     */
    private var pendingPickOptionId: String? = null
    private var pendingPickScopeKey: String? = null
    /**
     * The option matched from a consumed intent; findHintOption offers it again on later syncs and
     * reselects within the same pick scope.
     */
    private var matchedOptionId: String? = null
    private var matchedScopeKey: String? = null
    /**
     * Settable so that automatic and displayed options can be computed against a fixed time.
     */
    var clock: () -> Long = { System.currentTimeMillis() }

    /**
     * Each failed prerequisite returns false before consumePending, so the source stays pending
     * and a later call can retry it.
     */
    fun applyPendingIntent(): Boolean {
        val store = PendingExhibitionSourceStore
        val src = store.peek() ?: run {
            logPrerequisiteMissing(PENDING_SRC_ABSENT_REASON)
            return false
        }
        if (!host.isLoggedIn()) {
            logPrerequisiteMissing(NOT_LOGGED_IN_REASON)
            return false
        }
        val accountId = host.currentAccountId()?.trim()
        if (accountId.isNullOrEmpty()) {
            logPrerequisiteMissing(ACCOUNT_ID_ABSENT_REASON)
            return false
        }
        val linkType = host.currentLinkType()
        // Only the first agent that ExhibitionAgentMatcher accepts is used; markKeyOnce keeps the
        // defer log to one line per key.
        val agent = host.currentAgents().firstOrNull { ExhibitionAgentMatcher.matches(it.agentType) } ?: run {
            SessionTracker.reportFailureReason("agent_absent")
            if (SessionTracker.markKeyOnce("defer_agent_absent")) {
                DplLogger.logInfo(LOG_TAG, "[AW_EXHIBITION] defer: exhibition agent absent in list")
            }
            return false
        }
        val deviceId = host.targetDeviceId(linkType)?.takeIf { it.isNotBlank() } ?: run {
            SessionTracker.reportFailureReason("target_not_ready")
            if (SessionTracker.markKeyOnce("defer_target_not_ready")) {
                DplLogger.logInfo(LOG_TAG, "[AW_EXHIBITION] defer: target device not ready linkType=$linkType")
            }
            return false
        }
        // The fields stored here are the same account, agent, device and link type name that
        // syncConversationOptions passes to consumeTrace to read the intent back.
        LinkTracker.current = (
            ConversationOptionIntent.create(
                src,
                accountId,
                agent.id,
                deviceId,
                linkType.name
            )
        )
        store.consumePending()
        // Clearing the scope makes the unchanged-scope early return in syncConversationOptions
        // fail, so the sync below re-evaluates even when the catalog is the same.
        cachedScope = null
        // A null selected agent also counts as switched, so the exhibition agent is always brought
        // to the front.
        val switched = host.selectedAgent()?.id != agent.id
        if (switched) {
            host.switchHomeAgent(agent, SOURCE_KEY)
        }
        DplLogger.logInfo(LOG_TAG, "[AW_EXHIBITION] intent applied agentId=${agent.id} switched=$switched linkType=$linkType")
        SessionTracker.reportSwitch(switched)
        syncConversationOptions()
        return true
    }

    /**
     * Returns an empty list until a catalog is cached; the hint is the matched intent option only
     * while it is still available.
     */
    fun getDisplayOptions(): List<AccioWorkConversationOption> {
        val catalog = cachedCatalog ?: return emptyList()
        val nowMs = clock()
        val hintOption = findHintOption(catalog)
        return catalog.displayOptions(
            nowMs,
            hintOption?.id,
            selectedOptionId
        )
    }

    // Key for user picks and matched intents: account, link type, environment and agent.
    fun buildScopeKey(agent: AgentVO): String {
        val linkType = host.currentLinkType()
        val accountId = host.currentAccountId()?.trim().orEmpty()
        val env = host.environmentId()
        return "$accountId|${linkType.name}|$env|${agent.id}"
    }

    // Key for the cached catalog; also covers the target device and the current language.
    private fun buildDeviceScopeKey(agent: AgentVO): String {
        val linkType = host.currentLinkType()
        val accountId = host.currentAccountId()?.trim().orEmpty()
        val env = host.environmentId()
        val deviceId = host.targetDeviceId(linkType)
        val language = LanguageManager.currentLanguage()
        return "$accountId|${linkType.name}|$env|$deviceId|$language|${agent.id}"
    }

    /**
     * Both conditions must hold, so this is true only in the provisional state.
     */
    fun hasCachedOptions(): Boolean = cachedCatalog != null && optionsCached

    /**
     * Returns true only for a confirmed (non-provisional) catalog whose device scope key equals
     * the one built for this agent now.
     */
    fun isPendingIntentFor(agent: AgentVO?): Boolean {
        agent ?: return false
        val scope = cachedScope ?: return false
        cachedCatalog ?: return false
        if (optionsCached) return false
        return buildDeviceScopeKey(agent) == scope
    }

    /**
     * A picker opened on an older catalog carries an older scope, so its pick is refused, as is an
     * option that is no longer available.
     */
    fun isPickValid(openedScope: String?, option: AccioWorkConversationOption): Boolean {
        val catalog = cachedCatalog
        val valid = openedScope != null && openedScope == cachedScope &&
            catalog != null && findAvailableOption(catalog, option.id) != null
        if (!valid) {
            DplLogger.logInfo(LOG_TAG, "[AW_EXHIBITION] options_pick_ignored optionId=${option.id} reason=stale_catalog")
        }
        return valid
    }

    /**
     * Logs nothing outside an active session, and each reason is logged once per session key.
     */
    private fun logPrerequisiteMissing(reason: String) {
        if (!SessionTracker.isActive()) return
        if (SessionTracker.markKeyOnce("prereq_$reason")) {
            DplLogger.logError(LOG_TAG, "[AW_EXHIBITION] prerequisite missing reason=$reason")
        }
    }

    /**
     * The pick is remembered only when an agent is selected, but the option is rendered in either
     * case.
     */
    fun selectOption(option: AccioWorkConversationOption, fromOptionId: String?) {
        ExhibitionEvents.reportOptionClick(option.id, fromOptionId.orEmpty())
        host.selectedAgent()?.let { agent ->
            pendingPickOptionId = option.id
            pendingPickScopeKey = buildScopeKey(agent)
        }
        renderOption(cachedCatalog, option)
    }

    /**
     * With no agent or no options, every pick and cache is cleared; the host is asked to render
     * nothing only if something was shown.
     */
    fun syncConversationOptions() {
        val agent = host.selectedAgent()
        if (agent == null) {
            clearPendingPick()
            clearMatchedOption()
            optionsCached = false
            if (cachedCatalog != null || cachedScope != null) {
                cachedCatalog = null
                cachedScope = null
                renderOption(null, null)
            }
            return
        }
        // A null flag is treated the same as false.
        if (agent.hasConversationOptions != true) {
            clearPendingPick()
            clearMatchedOption()
            optionsCached = false
            if (cachedCatalog != null || cachedScope != null) {
                cachedCatalog = null
                cachedScope = null
                renderOption(null, null)
            }
            return
        }
        val linkType = host.currentLinkType()
        val accountId = host.currentAccountId()?.trim().orEmpty()
        val scopeKey = buildDeviceScopeKey(agent)
        val pickScopeKey = buildScopeKey(agent)
        val targetDeviceId = host.targetDeviceId(linkType)
        val targetScopedCatalog = ConversationOptionsCache.getOptionsForTarget(agent.id, linkType, targetDeviceId)
        // The fallback is tried only when there is no target-scoped catalog; if it exists it is
        // shown provisionally and the sync stops, so the no-catalog branch runs only when both
        // lookups return null.
        if (targetScopedCatalog == null) {
            val fallbackCatalog = ConversationOptionsCache.getOptions(agent.id, linkType, targetDeviceId)
            if (fallbackCatalog != null) {
                cacheOptions(catalog = fallbackCatalog, scopeKey = scopeKey, pickScopeKey = pickScopeKey, agentId = agent.id)
                return
            }
        }
        // Skips work when the same confirmed catalog is already shown for the same scope; a
        // provisional one is always replaced.
        if (scopeKey == cachedScope && targetScopedCatalog == cachedCatalog && !optionsCached) return
        val catalog = targetScopedCatalog
        if (catalog == null) {
            optionsCached = false
            cachedScope = null
            cachedCatalog = null
            renderOption(null, null)
            val hasIntent = LinkTracker.current != null
            if (SessionTracker.isActive()) {
                SessionTracker.reportResult("no_catalog", "", hasIntent)
                if (SessionTracker.markKeyOnce("no_catalog")) {
                    DplLogger.logError(LOG_TAG, "[AW_EXHIBITION] catalog absent agentId=${agent.id} linkType=$linkType hasIntent=$hasIntent")
                }
            }
            return
        }
        // Records that a provisional catalog was on screen, so the host is notified once the
        // confirmed catalog takes over.
        val justCached = optionsCached
        pendingPickScopeKey?.let { if (it != pickScopeKey) clearPendingPick() }
        matchedScopeKey?.let { if (it != pickScopeKey) clearMatchedOption() }
        optionsCached = false
        cachedScope = scopeKey
        cachedCatalog = catalog
        // The consumed id is looked up with catalog.option, which skips the availability filter
        // used for picks and hints.
        val consumedIntentId = LinkTracker.consumeTrace(
            accountId,
            agent.id,
            targetDeviceId.orEmpty(),
            linkType.name
        )
        val intentOption = consumedIntentId?.let { catalog.option(it) }
        val userPickOption = pendingPickOptionId?.let { findAvailableOption(catalog, it) }
        if (pendingPickOptionId != null && userPickOption == null) {
            DplLogger.logInfo(LOG_TAG, "[AW_EXHIBITION] options_user_pick_invalidated optionId=${pendingPickOptionId}")
            clearPendingPick()
        }
        intentOption?.also {
            matchedOptionId = it.id
            matchedScopeKey = pickScopeKey
        }
        // Priority is user pick, then the intent option, then an earlier matched hint, then the
        // automatic option for the current time; the result may be null.
        val selected = userPickOption
            ?: intentOption
            ?: findHintOption(catalog)
            ?: catalog.automaticOption(clock())
        if (userPickOption == null && SessionTracker.isActive()) {
            // For example, an intent consumed but absent from the catalog reports "fallback",
            // while no consumed intent reports "intent_lost".
            val reason = when {
                intentOption != null -> "matched"
                consumedIntentId != null -> "fallback"
                else -> "intent_lost"
            }
            SessionTracker.reportResult(reason, selected?.id.orEmpty(), consumedIntentId != null)
            if (reason != "matched") {
                val resolution = consumedIntentId?.let { catalog.resolve(it) }
                val detail = when {
                    consumedIntentId == null -> "intent_lost"
                    resolution != null && resolution.hasTiedOptions -> "ambiguous tied=${resolution.tiedOptionIds}"
                    else -> "no_pattern_match"
                }
                DplLogger.logError(LOG_TAG, "[AW_EXHIBITION] option not matched reason=$detail optionIds=${catalog.options.map { it.id }} fallbackOptionId=${selected?.id.orEmpty()}")
            } else {
                DplLogger.logInfo(LOG_TAG, "[AW_EXHIBITION] option matched optionId=${selected?.id.orEmpty()}")
            }
        }
        renderOption(catalog, selected)
        // Only an upgrade from the provisional state triggers the authorization callback.
        if (justCached) {
            DplLogger.logInfo(LOG_TAG, "[AW_EXHIBITION] options_authorized agentId=${agent.id} optionId=${selected?.id.orEmpty()} userPicked=${userPickOption != null}")
            host.onConversationOptionAuthorized()
        }
    }

    /**
     * Acts only on schedule-sorted catalogs when neither a pick nor a hint is available, and
     * re-renders when the option for the current time differs from the one shown.
     */
    fun reselectScheduledOption() {
        val catalog = cachedCatalog ?: return
        if (!catalog.isScheduleSorted) return
        val selected = pendingPickOptionId?.let { findAvailableOption(catalog, it) }
            ?: findHintOption(catalog)
        if (selected != null) return
        val scheduled = catalog.automaticOption(clock()) ?: return
        if (scheduled.id == selectedOptionId) return
        DplLogger.logInfo(LOG_TAG, "[AW_EXHIBITION] options_schedule_reselect from=${selectedOptionId.orEmpty()} to=${scheduled.id} provisional=$optionsCached")
        renderOption(catalog, scheduled)
    }

    /**
     * Skips when the same provisional catalog and scope are already shown. The previous selection
     * is kept only for catalogs that are not schedule-sorted and only if some catalog was cached
     * before.
     */
    private fun cacheOptions(catalog: AccioWorkConversationOptionsCatalog, scopeKey: String, pickScopeKey: String, agentId: String) {
        if (optionsCached && scopeKey == cachedScope && catalog == cachedCatalog) return
        pendingPickScopeKey?.let { if (it != pickScopeKey) clearPendingPick() }
        matchedScopeKey?.let { if (it != pickScopeKey) clearMatchedOption() }
        val selectedOption = pendingPickOptionId?.let { findAvailableOption(catalog, it) }
            ?: findHintOption(catalog)
            ?: selectedOptionId?.takeIf { !catalog.isScheduleSorted && cachedCatalog != null }
                ?.let { findAvailableOption(catalog, it) }
            ?: catalog.automaticOption(clock())
        optionsCached = true
        cachedScope = scopeKey
        cachedCatalog = catalog
        renderOption(catalog, selectedOption)
        DplLogger.logInfo(LOG_TAG, "[AW_EXHIBITION] options_display_cached agentId=$agentId optionId=${selectedOption?.id.orEmpty()} options=${catalog.options.size}")
    }

    /**
     * Unavailable options never count as a valid pick or hint.
     */
    private fun findAvailableOption(catalog: AccioWorkConversationOptionsCatalog, id: String): AccioWorkConversationOption? =
        catalog.options.firstOrNull { it.id == id && it.isAvailable }

    /**
     * Every render passes through here, so selectedOptionId always matches what the host was last
     * asked to show.
     */
    private fun renderOption(catalog: AccioWorkConversationOptionsCatalog?, selected: AccioWorkConversationOption?) {
        selectedOptionId = selected?.id
        host.renderConversationOption(catalog, selected)
    }

    /**
     * Clears all state without rendering, unlike the clearing branches of syncConversationOptions.
     */
    fun reset() {
        cachedScope = null
        cachedCatalog = null
        optionsCached = false
        selectedOptionId = null
        clearPendingPick()
        clearMatchedOption()
    }

    private fun clearPendingPick() {
        pendingPickOptionId = null
        pendingPickScopeKey = null
    }

    private fun clearMatchedOption() {
        matchedOptionId = null
        matchedScopeKey = null
    }

    private fun findHintOption(catalog: AccioWorkConversationOptionsCatalog): AccioWorkConversationOption? =
        matchedOptionId?.let { findAvailableOption(catalog, it) }

    /**
     * Supplies session, agent and device state and receives rendering and agent-switch requests.
     */
    interface Host {
        fun currentAccountId(): String?
        fun currentAgents(): List<AgentVO>
        fun currentLinkType(): RcLinkType
        fun selectedAgent(): AgentVO?
        fun targetDeviceId(linkType: RcLinkType): String?
        fun environmentId(): String
        fun isLoggedIn(): Boolean
        fun switchHomeAgent(agent: AgentVO, reason: String)
        fun renderConversationOption(catalog: AccioWorkConversationOptionsCatalog?, selected: AccioWorkConversationOption?)
        /**
         * Called only when a provisional catalog is upgraded; the default does nothing.
         */
        fun onConversationOptionAuthorized() {}
    }
    companion object {
        const val LOG_TAG = "AWExhibition"
        const val SOURCE_KEY = "exhibition_src"
        const val NOT_LOGGED_IN_REASON = "not_logged_in"
        const val ACCOUNT_ID_ABSENT_REASON = "account_id_absent"
        const val PENDING_SRC_ABSENT_REASON = "pending_src_absent_or_expired"
        const val DEFAULT_LIMIT = 20
        const val DEFAULT_DELAY_MS = 500L
    }
}
