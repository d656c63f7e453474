package com.galnetra.work.home

import com.galnetra.work.runtime.vo.AgentVO
import unnamed.AccioWorkOnboardingConfig
import unnamed.AgentCatalogState
import unnamed.AgentConfig
import unnamed.AgentConfigChecker
import unnamed.OnboardingCategory

/**
 * Pure presentation/state rules for the agent home screen.
 *
 * - [HomeDisplay] describes which agents are listed and which one is shown as selected.
 * - [HomeSelection] owns user selection recovery and whether a resolved agent should be persisted
 *   and pinned.
 */
internal object AgentHomeSelector {
  const val DEFAULT_AGENT_ID = "accio"

  /**
   * Merges live agents with cached ones.
   *
   * Live order comes first. Cached agents are only appended when the live snapshot is not complete.
   * Uninstalled agents are dropped before deduplicating by id.
   */
  fun mergeAgents(live: List<AgentVO>, cached: List<AgentVO>, complete: Boolean): List<AgentVO> {
    val remote = live.filterNot { it.status == "uninstalled" }
    val pinned = if (complete) emptyList() else cached.filterNot { it.status == "uninstalled" }
    // distinctBy keeps the first entry per id, so a live agent wins over a cached one with the
    // same id. Uninstalled entries are dropped first, so an uninstalled live entry does not hide a
    // cached copy.
    return remote.asSequence().plus(pinned.asSequence()).distinctBy { it.id }.toList()
  }

  fun resolveDisplay(
    catalog: List<AgentVO>,
    defaults: List<AgentVO>,
    preferredId: String?,
    previewId: String?,
    localPreview: AgentVO? = null,
    complete: Boolean = false,
  ): HomeDisplay {
    val installMatch = localPreview?.let { candidate -> matchAgent(candidate, catalog) }
    // The local preview is shown as-is only when no catalog agent matches its type and the catalog
    // is either incomplete or empty.
    val installFallback = localPreview.takeIf {
      installMatch == null && (!complete || catalog.isEmpty())
    }
    // An empty catalog keeps the local defaults as they are.
    val visible = if (catalog.isEmpty()) {
      defaults
    } else {
      // Puts the fallback first and drops any catalog entry with the same id, so it is never
      // listed twice.
      installFallback?.let { fallback ->
        listOf(fallback) + catalog.filterNot { it.id == fallback.id }
      } ?: catalog
    }
    // Selection priority is install match, install fallback, preview id, preferred id, then the
    // first visible agent.
    val selected = installMatch
      ?: installFallback
      ?: visible.firstOrNull { it.id == previewId }
      ?: visible.firstOrNull { it.id == preferredId }
      ?: visible.firstOrNull()
    return HomeDisplay(
      agents = visible,
      selected = selected,
      usesLocalDefaults = catalog.isEmpty(),
      selectedIsLocalDefault = catalog.isEmpty() || installFallback != null,
    )
  }

  fun isAccioAgent(agent: AgentVO): Boolean =
    agent.id.equals(DEFAULT_AGENT_ID, ignoreCase = true) ||
      agent.agentType.equals(DEFAULT_AGENT_ID, ignoreCase = true) ||
      (agent.agentType.equals("daily-assistant", ignoreCase = true) &&
        agent.name.contains("Accio", ignoreCase = true))

  fun getSelectionItems(selectedAgent: AgentVO?, config: AccioWorkOnboardingConfig): List<OnboardingCategory> =
    resolveAgentConfig(selectedAgent, config).selectionItems

  fun resolveAgentConfig(selectedAgent: AgentVO?, config: AccioWorkOnboardingConfig): AgentConfig {
    if (selectedAgent == null) {
      return config.agentDataMap[DEFAULT_AGENT_ID] ?: AgentConfig.EMPTY
    }
    // Look up the config by the trimmed agentType; a missing or blank type skips the lookup.
    val key = selectedAgent.agentType?.trim().orEmpty().takeIf { it.isNotEmpty() }
    val configured = key?.let(config.agentDataMap::get)
    // A config keyed by agentType wins even for the Accio agent; the default entry is used only
    // when that lookup misses.
    return configured ?: if (isAccioAgent(selectedAgent)) {
      config.agentDataMap[DEFAULT_AGENT_ID] ?: AgentConfig.EMPTY
    } else {
      AgentConfig.EMPTY
    }
  }

  fun hasConfigItems(config: AgentConfig): Boolean =
    config.items.isNotEmpty()

  fun getAgentIdOrDefault(agent: AgentVO?): String {
    // Any agent that isAccioAgent accepts maps to DEFAULT_AGENT_ID, even when its own id differs.
    if (agent == null || isAccioAgent(agent)) return DEFAULT_AGENT_ID
    return agent.id
  }

  fun resolveSelection(
    catalog: AgentCatalogState,
    preferredId: String?,
    selectedAgent: AgentVO?,
    rememberedAgent: AgentVO?,
    fallbackAgent: AgentVO? = null,
  ): HomeSelection {
    // An "empty" catalog yields no agent and neither persists nor pins.
    if (catalog.sourceLabel == "empty") {
      return HomeSelection(null, persist = false, pin = false)
    }
    val currentId = selectedAgent?.id?.takeIf { it.isNotBlank() }
    val selectionId = preferredId?.takeIf { it.isNotBlank() } ?: currentId
    val active = catalog.allAgents.filterNot { it.status == "uninstalled" }
    // Only an implicit selection confirmed by a complete snapshot is persisted; an explicit
    // preferredId is pinned but never persisted.
    active.firstOrNull { it.id == selectionId }?.let { selected ->
      return HomeSelection(
        agent = selected,
        persist = preferredId.isNullOrBlank() && catalog.isCompleteSnapshot,
        pin = !preferredId.isNullOrBlank() || catalog.isCompleteSnapshot,
      )
    }
    // Without a complete snapshot, keep the requested agent only if it is one already held locally.
    if (selectionId != null && !catalog.isCompleteSnapshot) {
      // The agent may be null here, and nothing is persisted from an incomplete snapshot.
      return HomeSelection(
        agent = selectedAgent?.takeIf { it.id == selectionId }
          ?: rememberedAgent?.takeIf { it.id == selectionId },
        persist = false,
        pin = !preferredId.isNullOrBlank(),
      )
    }

    // Reached with no selection id or with a complete snapshot that lacks it; an uninstalled
    // fallback is skipped in favour of Accio or the first active agent.
    return HomeSelection(
      agent = fallbackAgent?.takeIf { it.status != "uninstalled" } ?: pickRecordedOrDefaultAgent(active, null),
      persist = catalog.isCompleteSnapshot,
      pin = catalog.isCompleteSnapshot,
    )
  }

  /** Finds the only installed catalog agent whose trimmed agentType equals the preview's. */
  fun matchAgent(preview: AgentVO, catalog: List<AgentVO>): AgentVO? {
    val targetType = preview.agentType?.trim() ?: return null
    if (targetType.isEmpty()) return null
    return catalog
      .filter { it.id.isNotBlank() && it.status != "uninstalled" }
      .filter { it.agentType?.trim() == targetType }
      .distinctBy { it.id }
      .singleOrNull()
  }

  /** Picks the recorded agent if present, else the Accio agent, else the first agent. */
  fun pickRecordedOrDefaultAgent(agents: List<AgentVO>, recordedAgentId: String?): AgentVO? {
    val recorded = recordedAgentId?.takeIf { it.isNotBlank() }?.let { id -> agents.firstOrNull { it.id == id } }
    return recorded ?: agents.firstOrNull { isAccioAgent(it) } ?: agents.firstOrNull()
  }

  fun getAgentUnavailableReason(catalog: AgentCatalogState, agentType: String): String? {
    if (!catalog.isCompleteSnapshot || catalog.sourceLabel != "command") return null
    // agentType is compared exactly here, without trimming.
    val matches = catalog.agentList.filter { it.agentType == agentType }
    if (matches.isEmpty()) return "agent_not_found"
    // Entries are not deduplicated by id, so repeated entries count as not unique.
    if (matches.size != 1) return "agent_not_unique"
    val owner = matches.single()
    if (owner.id.isBlank() || owner.status == "uninstalled" || AgentConfigChecker.isMobileUnavailable(owner)) {
      return "agent_unavailable"
    }
    return null
  }

  fun findAvailableAgent(catalog: AgentCatalogState, agentType: String): AgentVO? =
    findCommandAgent(catalog, agentType)?.takeIf { !AgentConfigChecker.isMobileUnavailable(it) }

  /** Returns the single installed agent of [agentType] from a complete command snapshot. */
  fun findCommandAgent(catalog: AgentCatalogState, agentType: String): AgentVO? {
    if (!catalog.isCompleteSnapshot || catalog.sourceLabel != "command") return null
    // More than one entry of the type yields null.
    return catalog.agentList.filter { it.agentType == agentType }.singleOrNull()
      ?.takeIf { it.id.isNotBlank() && it.status != "uninstalled" }
  }

  data class HomeDisplay(
    val agents: List<AgentVO>,
    val selected: AgentVO?,
    val usesLocalDefaults: Boolean,
    val selectedIsLocalDefault: Boolean = usesLocalDefaults,
  ) {
    /**
     * A local-default selection has no id to report, and a blank id is reported as null.
     */
    val selectedId: String?
      get() = selected?.takeIf { !selectedIsLocalDefault }?.id?.takeIf(String::isNotBlank)
  }

  data class HomeSelection(
    val agent: AgentVO?,
    val persist: Boolean = false,
    val pin: Boolean = true,
  )

  /** A home selection requested for a given agent type within an account and space scope. */
  data class AttributedHomeSelection(
    val agentType: String,
    val accountId: String,
    val spaceKey: String,
    val spaceEpoch: Long,
    /** Identifies the install result that produced this selection. */
    val installId: String = "",
    val autoSend: Boolean = true,
    /** User-selection revision captured with this request, if any. */
    val selectionRevision: Long? = null,
  ) {
    /**
     * With a captured revision, reports whether it differs from [currentRevision]; otherwise
     * reports [userIntervened].
     */
    fun keepsUserIntervention(userIntervened: Boolean, currentRevision: Long): Boolean {
      // With a captured revision, user intervention is any revision change; captured 3 and current
      // 4 gives true.
      val revision = selectionRevision ?: return userIntervened
      return revision != currentRevision
    }

    /**
     * A null accountId or spaceKey never matches, since the stored ones are non-null.
     */
    fun matchesScope(accountId: String?, spaceKey: String?, spaceEpoch: Long, userIntervened: Boolean): Boolean =
      this.accountId == accountId && this.spaceKey == spaceKey && this.spaceEpoch == spaceEpoch && !userIntervened
  }

  data class AttributedHomeRefreshState(
    val request: AttributedHomeSelection? = null,
    val settledCatalog: AgentCatalogState? = null,
    val active: Boolean = false,
  ) {
    /** Records the catalog that settled [completed] when it is the current request. */
    fun settle(completed: AttributedHomeSelection, catalog: AgentCatalogState): AttributedHomeRefreshState {
      // A completion for a different request is ignored and leaves active unchanged.
      if (request == completed) {
        return copy(settledCatalog = catalog, active = false)
      }
      return this
    }

    /** True when no refresh is active and the request or the catalog differs from the settled one. */
    fun shouldRefresh(next: AttributedHomeSelection, catalog: AgentCatalogState): Boolean =
      !active && (request != next || settledCatalog != catalog)

    /**
     * settledCatalog is kept, so the next shouldRefresh still compares against the last settled
     * catalog.
     */
    fun begin(next: AttributedHomeSelection): AttributedHomeRefreshState =
      copy(request = next, active = true)
  }
}
