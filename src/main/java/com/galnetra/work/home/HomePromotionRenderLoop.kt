/*
 * Drives home promotion and task-card presentation by polling the fragment until the coroutine is
 * cancelled. Each pass samples the fragment into a HomeTaskPresentationSurface and tracks changes
 * of the logged-in promotion context key. While the surface is fully visible, it opens or
 * refreshes an onboarding visit and may build an AgentSession from the promotion config, then
 * hands it to presentHomeTaskCards with the shared fatigue gate. Every pass then rebinds and
 * reports the home entry analytics and gates the bind-store entry and carousel sampling on the
 * same surface state. All state the loop reads and writes lives on the fragment and its view
 * model.
 */
package com.galnetra.work.home

import com.galnetra.android.app.R
import com.alibaba.android.sourcingbase.SourcingBase
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import unnamed.AgentSelector
import unnamed.AgentSession
import unnamed.AppSpaceManager
import unnamed.HomeTaskFatigueGate
import unnamed.HomeTaskPresentationSurface
import unnamed.OnboardingTracker
import unnamed.SceneResult
import unnamed.SidebarManager
import androidx.fragment.app.DialogFragment
import android.view.View

internal class HomePromotionRenderLoop(
    private val fragment: AccioWorkFragment,
    private val fatigue: HomeTaskFatigueGate
) {

    // Polls the home surface state every 100 ms while the coroutine is active.
    suspend operator fun invoke() {
        // Cancellation is checked at the top of each pass, and delay also throws on cancellation,
        // so the loop stops within one wait.
        while (currentCoroutineContext().isActive) {
            // Fields are re-read each pass. A missing activity or view counts as no sidebar, no
            // focus and not shown, and only an explicit false from isHomeVisibleByHost blocks
            // presentation, so null still allows it.
            val surface =
                HomeTaskPresentationSurface(
                    resumed = fragment.isResumed,
                    visible = fragment.isVisible,
                    hidden = fragment.isHidden,
                    viewShown = fragment.view?.isShown == true,
                    sidebarVisible =
                        fragment.activity?.let {
                            SidebarManager.isSidebarVisible(it)
                        } == true,
                    hasBackStack = fragment.parentFragmentManager.backStackEntryCount > 0,
                    hostAllowsPresentation =
                        fragment.isHomeVisibleByHost !=
                            false,
                    hasWindowFocus = fragment.activity?.hasWindowFocus() == true
                )
            val fullyVisible = surface.isFullyVisible()
            // Closes a task sheet that is still open after the view model's agentSession was
            // cleared, with "task" as the reason.
            if (fragment.homeTaskSheet != null && fragment.viewModel.agentSession == null) fragment.homeTaskSheet?.close("task")
            // Attribution agent decisions are applied only while the surface is fully visible and
            // no task sheet covers it.
            if (fullyVisible && fragment.homeTaskSheet == null) {
                fragment.applyAttributionAgentDecisionIfReady()
            }
            // Logged-out users get a null key, so logging in or out counts as a context change.
            val contextKey =
                if (fragment.isLoggedIn()) {
                    fragment.viewModel.promotionContextKey()
                } else {
                    null
                }
            // For example, a key going from a value to null after logout re-renders the entry and
            // onboarding once; later passes see no change until the key moves again.
            val contextChanged = fragment.homePromotionContext != contextKey
            if (contextChanged) {
                fragment.homePromotionContext = contextKey
                fragment.renderHomeAgentEntry()
                fragment.updateOnboardingVisibility()
            }
            if (!fullyVisible) {
                // Entry analytics are reset only when home is hidden, covered by a back stack
                // entry or its view is not shown, and the sidebar is not open. Opening the sidebar
                // alone keeps the state.
                if (!surface.sidebarVisible &&
                    (
                        surface.hidden ||
                            surface.hasBackStack ||
                            !surface.viewShown
                    )
                ) {
                    fragment.homeEntryAnalytics.resetState()
                }
            } else {
                // A new visit clears the shown-this-visit flag and calls reloadOnboarding. A
                // context change during an active visit calls loadOnboarding instead, and any
                // context change resets entry analytics.
                if (!fragment.homePromotionVisitActive || contextChanged) {
                    val wasVisitActive = fragment.homePromotionVisitActive
                    fragment.setHomePromotionVisitActive(true)
                    if (!wasVisitActive) fragment.setHomePromotionShownThisVisit(false)
                    if (contextChanged) fragment.homeEntryAnalytics.resetState()
                    if (!wasVisitActive) {
                        fragment.viewModel.reloadOnboarding()
                    } else {
                        fragment.viewModel.loadOnboarding()
                    }
                }
                // A snapshot built for another context key is discarded, so a stale promotion is
                // never shown after the key changes. A null snapshot leaves config null and skips
                // creating a session.
                val promotionSnapshot = fragment.viewModel.promotionSnapshot.value
                    ?.takeIf { snapshot -> snapshot.context == contextKey }
                val scene = promotionSnapshot?.config
                val config = scene?.scene
                val onboarding = fragment.viewModel.promotionStateKey()
                val blockReason = if (config != null) fragment.homeTaskBlockReason(config) else null
                // A null reason means either no block or no config.
                if (blockReason != fragment.homeTaskBlockedReason) {
                    fragment.homeTaskBlockedReason = blockReason
                }
                val taskSession = fragment.viewModel.agentSession
                // A session already held by the view model is re-presented whenever no sheet is
                // open and the surface allows presentation, for example after returning to home.
                if (fragment.homeTaskSheet == null && taskSession != null && surface.shouldPresent()) {
                    fragment.presentHomeTaskCards(taskSession, fatigue)
                }
                // A new session is created only if every gate passes: none shown this visit, no
                // open sheet, a config and onboarding key, no block reason, fatigue allows this
                // config and key, login flow complete, surface presentable, and no keyboard, voice
                // input, draft text, built query or attachment.
                if (!fragment.homePromotionShownThisVisit &&
                    fragment.homeTaskSheet == null &&
                    config != null &&
                    onboarding != null &&
                    blockReason == null &&
                    fatigue.canShow(config.fatigue, onboarding) &&
                    fragment.isHomeTaskLoginFlowComplete() &&
                    surface.shouldPresent() &&
                    !fragment.isHomeKeyboardVisible() &&
                    !fragment.isHomeVoiceInputVisible &&
                    fragment.composeBar.hasTextDraft.not() &&
                    fragment.composeBar.buildFinalQuery().isEmpty() &&
                    fragment.pendingAttachments.isEmpty()
                ) {
                    val liveAgents = fragment.viewModel.agents.value
                    // Cards whose agentKey matches no live agent are dropped. If none remain,
                    // nothing is presented and the gates are checked again on the next pass.
                    val validCards = config.cards.filter { c ->
                        AgentSelector.findAgentByKey(c.agentKey, liveAgents) != null
                    }
                    if (validCards.isNotEmpty()) {
                        val filteredConfig = config.copy(cards = validCards)
                        // Maps each kept card's agentKey to its live agent; with duplicate keys,
                        // toMap keeps the last pair.
                        val gone = validCards.mapNotNull { c ->
                            AgentSelector.findAgentByKey(c.agentKey, liveAgents)
                                ?.let { c.agentKey to it }
                        }
                            .toMap()
                        val session =
                            AgentSession(
                                scope = filteredConfig,
                                agents = gone,
                                config = contextKey,
                                sampleKey = onboarding,
                                analytics =
                                    OnboardingTracker(
                                        config = filteredConfig,
                                        componentName =
                                            SceneResult.configComponentName(
                                                isAccioCn =
                                                    SourcingBase.getInstance().runtimeContext.isAccioCnApp()
                                            ),
                                        rcLinkType = fragment.viewModel.linkType.value.name
                                    ),
                                revision = AppSpaceManager.state.value.revision
                            )
                        // Storing the session before presenting lets later passes re-present it
                        // instead of building another one.
                        fragment.viewModel.agentSession = session
                        fragment.presentHomeTaskCards(session, fatigue)
                    }
                }
            }
            // Runs on every pass, visible or not; a null context key or selected agent becomes an
            // empty string.
            fragment.homeEntryAnalytics.bindEntry(
                entry = fragment.homeAgentEntry,
                component = SceneResult.homeAgentComponentName(
                    isAccioCn = SourcingBase.getInstance().runtimeContext.isAccioCnApp()
                ),
                linkType = fragment.viewModel.linkType.value.name,
                scope = contextKey.orEmpty(),
                agent = fragment.selectedAgent?.id.orEmpty()
            )
            // Exposure is allowed only when fully visible, the window has focus and no task sheet
            // covers the entry.
            fragment.homeEntryAnalytics.reportEntryExposure(
                view = fragment.homeAgentEntryView,
                allowed =
                    fullyVisible &&
                        surface.hasWindowFocus &&
                        fragment.homeTaskSheet == null
            )
            // A showing DialogFragment blocks the bind-store entry and carousel card exposure, but
            // not the free badge nudge.
            val hasModalDialog = fragment.parentFragmentManager.fragments.any {
                it is DialogFragment && it.dialog?.isShowing == true
            }
            fragment.connectorBindingController?.showBindStoreEntry(
                bindStore = fragment.view?.findViewById<View>(R.id.accio_work_bind_store),
                allowed = surface.shouldPresent() &&
                    fragment.homeTaskSheet == null &&
                    !hasModalDialog
            )
            fragment.agentCarousel.sampleFreeBadgeNudge(surface.shouldPresent() && fragment.homeTaskSheet == null)
            fragment.agentCarousel.sampleCardExposure(
                surface.shouldPresent() &&
                    fragment.homeTaskSheet == null &&
                    !fragment.isHomeKeyboardVisible() &&
                    !fragment.isHomeVoiceInputVisible &&
                    !hasModalDialog
            )
            delay(100)
        }
    }
}
