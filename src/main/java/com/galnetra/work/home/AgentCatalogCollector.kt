/*
 * Reconciles the home screen's selected agent each time the agent catalog emits. Logged-out users
 * get a cleared, non-persisted selection. On a VPS link, a pending attribution decision that
 * matches the current account and space key bypasses the catalog choice, and only rendering and
 * follow-ups run. Otherwise a selection is chosen from a matched local preview, an empty hold or
 * the resolver. It is stored on the fragment and pushed to the view model. Then the agent is
 * rendered and pending attribution, option catalog and exhibition intents are retried.
 */
package com.galnetra.work.home

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import kotlinx.coroutines.flow.FlowCollector
import unnamed.AgentCatalogState
import unnamed.ListUtils
import unnamed.Logger2
import unnamed.ExhibitionSrcNotifier
import unnamed.SessionHolder

internal class AgentCatalogCollector(
    private val fragment: AccioWorkFragment,
) : FlowCollector<AgentCatalogState> {
    override suspend fun emit(value: AgentCatalogState) {
        // Placed before the login check, so the pending attributed home selection is attempted on
        // every emission, logged out or not.
        fragment.applyPendingAttributedHomeSelectionIfReady()
        if (!fragment.isLoggedIn()) {
            fragment.selectedAgent = null
            fragment.viewModel.applySelection(AgentHomeSelector.HomeSelection(null, persist = false))
            fragment.renderAgent()
            return
        }
        // A pending attribution decision for the current space takes precedence over the catalog selection.
        if (fragment.attributionDecisionStore.pickNextDecision() != null &&
            fragment.viewModel.linkType.value == RcLinkType.VPS
        ) {
            // The decision is applied only for a complete snapshot; partial snapshots still reach
            // the matching check below.
            if (value.isCompleteSnapshot) {
                fragment.applyAttributionAgentDecisionIfReady()
            }
            // Read again rather than reusing the first check, so the match below sees the store as
            // it is after the apply step.
            val decision = fragment.attributionDecisionStore.pickNextDecision()
            val spaceId = SessionHolder.current().accountId
            val spaceKey = fragment.confirmedAttributionSpaceKey(spaceId)
            // A null accountId or spaceKey on the decision matches anything, e.g. accountId null
            // with spaceKey "k" holds off the catalog selection only while the confirmed key is
            // "k"; a null spaceId or any mismatch falls through to normal reconciliation.
            if (decision != null && spaceId != null &&
                (decision.accountId == null || decision.accountId == spaceId) &&
                (decision.spaceKey == null || decision.spaceKey == spaceKey)
            ) {
                fragment.renderAgent()
                fragment.refreshConversationOptionCatalogIfNeeded()
                if (ExhibitionSrcNotifier.peek() != null) {
                    fragment.exhibitionCoordinator.applyPendingIntent()
                }
                return
            }
        }
        val preferredId = fragment.viewModel.savedSelectedAgentId()
        val previousId = fragment.selectedAgent?.id
        val candidates = fragment.viewModel.sortHomeAgents(value.agents, preferredId)
        val localPreview = fragment.currentLocalHomePreview()
        val matchedPreview = localPreview?.let { AgentHomeSelector.matchAgent(it, value.agents) }
        // Keep the selection empty while a local preview is not yet in an incomplete catalog.
        val keepEmpty = localPreview != null && matchedPreview == null && !value.isCompleteSnapshot
        // Order matters: a matched preview wins and is persisted, the empty hold is not persisted,
        // and otherwise the resolver weighs the saved id, the current selection and the first
        // sorted candidate as fallback.
        val decision =
            when {
                matchedPreview != null -> AgentHomeSelector.HomeSelection(matchedPreview, true)
                keepEmpty -> AgentHomeSelector.HomeSelection(null, persist = false)
                else ->
                    AgentHomeSelector.resolveSelection(
                        value,
                        preferredId,
                        fragment.selectedAgent,
                        null,
                        candidates.firstOrNull(),
                    )
            }
        fragment.selectedAgent = decision.agent
        // The preview is dropped only when no empty hold applies and either an agent was chosen or
        // the catalog is complete, so it survives partial snapshots that select nothing.
        if (!keepEmpty && (fragment.selectedAgent != null || value.isCompleteSnapshot)) {
            fragment.previewHomeAgent = null
        }
        // Both branches apply the decision, but only a changed id re-initializes referenced plugin
        // ids: previous "a" to selected "b" triggers it, "a" to "a" does not.
        if (previousId != fragment.selectedAgent?.id) {
            fragment.viewModel.applySelection(decision)
            val selected = fragment.selectedAgent
            if (selected != null) {
                fragment.initReferencedPluginIdsForAgent(selected)
            }
        } else {
            fragment.viewModel.applySelection(decision)
        }
        Logger2.info(
            "AccioWork-HomeAgent",
            "selection_reconciled source=${value.source} complete=${value.isCompleteSnapshot}" +
                " preferredId=$preferredId previousId=$previousId" +
                " selectedId=${fragment.selectedAgent?.id} persist=${decision.persist}",
        )
        fragment.renderAgent()
        // Rendered a second time only when reloading reports a change.
        if (fragment.viewModel.reloadSelectedAgent()) {
            fragment.renderAgent()
        }
        fragment.applyAttributionAgentDecisionIfReady()
        fragment.refreshConversationOptionCatalogIfNeeded()
        if (ExhibitionSrcNotifier.peek() != null) {
            fragment.exhibitionCoordinator.applyPendingIntent()
        }
    }
}
