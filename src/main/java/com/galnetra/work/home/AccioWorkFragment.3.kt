package com.galnetra.work.home

import android.alibaba.support.base.fragment.ParentBaseFragment
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import com.galnetra.android.app.R
import com.galnetra.work.link.LinkReadinessPhase
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.session.PendingReferenceStore
import com.galnetra.work.widget.ComposeBar
import com.galnetra.work.widget.voice.ComposeVoiceController
import kotlin.jvm.JvmStatic
import kotlin.jvm.internal.Ref
import unnamed.AccioWorkOnboardingConfig
import unnamed.AccountSession
import unnamed.AppSpaceManager
import unnamed.HomeLogger
import unnamed.OnboardingCategory
import unnamed.OnboardingSample
import unnamed.PromotionTopRight
import unnamed.SkillPluginLookup
import unnamed.UtTrackManager

class AccioWorkFragment : ParentBaseFragment(), AccioWorkHomeController {
    private var attributionSelectionOwned = false
    private lateinit var categoryQueryViewport: View
    lateinit var composeBar: ComposeBar
    private var imeVisibleFromInsets = false
    private var inputFromCategoryQuery = false
    private var isCategoryQueryListDismissed = false
    var lastHeaderButtonState: HomeGuideState? = null
    private var navigationBarHeight = 0
    private var onboardingGeneration = 0L
    private var pendingBlankTapFocusClear = false
    private var pendingOnboardingReference: OnboardingReference? = null
    var previewHomeAgent: AgentVO? = null
    private var promotionTopRight: PromotionTopRight? = null
    var selectedAgent: AgentVO? = null
    private var voiceController: ComposeVoiceController? = null
    var onboardingConfig: AccioWorkOnboardingConfig = AccioWorkOnboardingConfig()

    /**
     * Created on first use, which must happen while the fragment is attached or requireContext
     * throws.
     */
    val attributionDecisionStore: WorkAttributionStore by lazy {
        WorkAttributionStore(requireContext())
    }

    companion object Factory {
        @JvmStatic
        fun newInstance(): AccioWorkFragment = AccioWorkFragment()
    }

    private fun onApplyInsets(
        root: View,
        header: View,
        lastImeBottom: Ref.ObjectRef<Int?>,
        assistantHero: View,
        bar: ComposeBar,
        baseBottomSpacing: Int,
        insets: WindowInsetsCompat,
    ): WindowInsetsCompat {
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val navBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        // Without window focus the keyboard counts as hidden, so the closed-keyboard spacing
        // applies.
        val imeVisible = root.hasWindowFocus() &&
            insets.isVisible(WindowInsetsCompat.Type.ime())

        navigationBarHeight = navBottom

        header.layoutParams = (header.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
            topMargin = systemBars.top
        }

        // Keep the keyboard height while it is shown; cleared when the keyboard is gone.
        lastImeBottom.element = if (imeVisible) imeBottom else null

        updateBottomLayout(bar, baseBottomSpacing, lastImeBottom, root, assistantHero)
        imeVisibleFromInsets = imeVisible
        updateAssistantHeroVisibility(assistantHero)
        // Insets can arrive before the viewport is assigned, so the lateinit is checked first.
        if (::categoryQueryViewport.isInitialized && categoryQueryViewport.visibility == View.VISIBLE) {
            capCategoryQueryListHeight()
        }
        return insets
    }

    private fun updateBottomLayout(
        bar: ComposeBar,
        baseBottomSpacing: Int,
        lastImeBottom: Ref.ObjectRef<Int?>,
        root: View,
        assistantHero: View,
    ) {
        val bottomSpacing: Int = if (bar.isConnectorEntryVisible) {
            resources.getDimensionPixelSize(R.dimen.work_home_connector_screen_bottom_spacing)
        } else {
            baseBottomSpacing
        }

        // Keyboard open -> use only the keyboard offset; closed -> normal bottom spacing.
        val targetPadding = lastImeBottom.element ?: (bottomSpacing - bar.homeFooterBottomWhitespace)

        // Written only on change, because setPadding requests a new layout on every insets pass.
        if (root.paddingBottom != targetPadding) {
            root.setPadding(
                root.paddingLeft,
                root.paddingTop,
                root.paddingRight,
                targetPadding,
            )
        }

        // Reserve hero footer space via the hero's ConstraintLayout bottom margin (not padding).
        val reserved = bar.homeHeroFooterReservation +
            if (lastImeBottom.element == null) baseBottomSpacing - bottomSpacing else 0
        // The hero must sit in a ConstraintLayout. Any other parent makes this cast throw.
        if ((assistantHero.layoutParams as ConstraintLayout.LayoutParams).bottomMargin != reserved) {
            assistantHero.updateLayoutParams<ConstraintLayout.LayoutParams> {
                bottomMargin = reserved
            }
        }
    }

    private fun applyOnboardingSample(
        sample: OnboardingSample,
        category: OnboardingCategory?,
        categoryPosition: Int,
        queryPosition: Int,
        autoSubmit: Boolean = false,
        taskTracking: Map<String, String> = emptyMap(),
    ) {
        // Cancelled because the compose bar is about to take focus.
        pendingBlankTapFocusClear = false
        // Taken before the category is cleared. The reference's agent id and type come from this
        // value.
        val agent = displayedHomeAgent()
        voiceController?.release()
        voiceController = null
        if (category == null) {
            clearOnboardingCategory()
        } else {
            inputFromCategoryQuery = true
            isCategoryQueryListDismissed = true
        }
        val queries = category?.queries ?: recommendedQueries
        // indexOf gives -1 for a sample not in the list. It is clamped to 0, so the onboarding id
        // becomes "1".
        val samplePosition = queries.indexOf(sample).coerceAtLeast(0)
        val agentOnboarding = AgentHomeSelector.onboardingFor(displayedHomeAgent(), onboardingConfig)
        val owningCategory = category
            ?: agentOnboarding.categories.firstOrNull { it.queries.contains(sample) }
        val indexInCategory = owningCategory?.queries?.indexOf(sample)?.takeIf { it >= 0 }
        val categoryKey = category?.id ?: "recommended"
        val source = when {
            autoSubmit -> "home_task_card"
            category != null -> "category"
            else -> "recommended"
        }
        val position = if (category == null) queryPosition else categoryPosition
        val referenceCategory = owningCategory?.name ?: categoryKey
        // Reference positions are 1-based. Example: the third query of its category (index 2) is
        // recorded as 3. Auto-submitted cards use the caller's queryPosition instead.
        val referencePosition = if (autoSubmit) queryPosition + 1 else (indexInCategory ?: samplePosition) + 1
        val onboardingId = (samplePosition + 1).toString()
        PendingReferenceStore.record(
            PendingReferenceStore.PendingReference(
                sample.queryText,
                source,
                referenceCategory,
                referencePosition,
                taskTracking = taskTracking,
                sessionId = if (autoSubmit) viewModel.sessionIdForAgent(selectedAgent?.id) else null,
            ),
        )
        // Auto-submitted task cards send no onboarding click event.
        if (!autoSubmit) {
            UtTrackManager.trackClick(
                ":::accio_page.onboarding_clk",
                mapOf(
                    "onboardingId" to onboardingId,
                    "category" to categoryKey,
                    "position" to position.toString(),
                    "categoryPosition" to categoryPosition.toString(),
                    "queryPosition" to queryPosition.toString(),
                    "samplePosition" to samplePosition.toString(),
                    "hasPlugin" to sample.pluginId.isNotBlank().toString(),
                    "hasSkill" to sample.skillId.isNotBlank().toString(),
                    "pluginId" to sample.pluginId,
                    "skillId" to sample.skillId,
                    "queryText" to sample.queryText,
                    "source" to source,
                    "agentId" to displayedHomeAgent().id,
                    "agentType" to (displayedHomeAgent().agentType ?: ""),
                    "rcLinkType" to viewModel.rcLinkType.value.name,
                ),
            )
        }
        // Any plugin held for the previous sample is released before this reference replaces it.
        releaseOnboardingOwnedPlugin()
        // Each applied sample gets a new, higher generation stamped into its reference, so two
        // references from different taps never share one.
        val generation = ++onboardingGeneration
        val pending = OnboardingReference(
            generation,
            onboardingId,
            position,
            source,
            categoryKey,
            categoryPosition,
            queryPosition,
            samplePosition,
            agent.agentType ?: "",
            SystemClock.elapsedRealtime(),
            agent.id,
            viewModel.rcLinkType.value,
            sample.queryText,
            sample.pluginId.trim().takeIf { it.isNotEmpty() },
            sample.pluginId.trim().takeIf { it.isNotEmpty() },
            sample.skillId.trim().takeIf { it.isNotEmpty() },
            sample.pluginId.isNotBlank(),
            sample.skillId.isNotBlank(),
        )
        pendingOnboardingReference = pending
        composeBar.applyOnboardingContent(
            sample.queryText,
            pending.skillId?.let { skillForOnboardingApply(it) },
        )
        // Auto-submit finishes at once. It passes true when there is no skill or the skill is
        // found for the agent, then sends without resolving plugins or showing the keyboard.
        if (autoSubmit) {
            finishPendingOnboarding(
                pending,
                pending.skillId == null ||
                    SkillPluginLookup.findSkill(pending.skillId, viewModel.skillsForAgent(pending.agentId)) != null,
            )
            composeBar.clearInputFocusAndHideKeyboard()
            updateOnboardingVisibility()
            submit(sample.queryText)
            return
        }
        resolvePendingOnboardingPlugin(viewModel.availablePlugins(), false)
        // A pending plugin takes precedence. Skills are resolved only when no plugin code is left.
        if (pendingOnboardingReference?.pluginCode == null) {
            val skillAgentId = homeAgentPresentation().agentId
            val skills = skillAgentId?.let { viewModel.skillsForAgent(it) }
            resolvePendingOnboardingSkill(skills ?: emptyList(), false)
        }
        if (pendingOnboardingReference?.pluginCode != null) {
            // The plugin was not found yet; reload the plugin list and retry.
            viewModel.loadPlugins { plugins ->
                resolvePendingOnboardingPlugin(plugins, true)
            }
        }
        // Skills are reloaded only if there is an agent id, no plugin is pending and a skill is
        // still unresolved.
        homeAgentPresentation().agentId?.let { skillAgentId ->
            if (pendingOnboardingReference?.pluginCode == null && pendingOnboardingReference?.skillId != null) {
                viewModel.loadSkills(skillAgentId) { skills ->
                    resolvePendingOnboardingSkill(skills, true)
                }
            }
        }
        composeBar.requestFocusAndShowKeyboard()
        updateOnboardingVisibility()
    }

    fun applyPendingAttributedHomeSelectionIfReady() {
        val pending = pendingAttributedHomeSelection
        if (pending != null && isAdded && view != null && !attributionSelectionOwned) {
            val accountId = AccountSession.session().accountId
            val spaceState = AppSpaceManager.state.value
            // An intervention recorded for this space, or one for "vps" with no space, both count.
            val userHasIntervened =
                attributionDecisionStore.hasIntervention(accountId, "vps", pending.spaceKeyValue) ||
                    attributionDecisionStore.hasIntervention(accountId, "vps")
            val keepsIntervention = pending.keepsUserIntervention(userHasIntervened, viewModel.lastDeviceId)
            if (isLoggedIn() && viewModel.rcLinkType.value == RcLinkType.VPS &&
                pending.matchesScope(
                    accountId,
                    confirmedAttributionSpaceKey(accountId),
                    spaceState.displayedSpaceKey,
                    keepsIntervention,
                )
            ) {
                // Not ready yet: keep the selection pending and wait for a later call rather than
                // dropping it.
                if (viewModel.readiness.value.linkPhase != LinkReadinessPhase.READY) {
                    HomeLogger.infoFor(
                        "home_select",
                        pending.installIdValue,
                        "result=waiting reason=vps_not_ready readiness=${viewModel.readiness.value.linkPhase}",
                    )
                    return
                }
                viewModel.resolvePendingAttributedHomeSelection()
                // Go on only if the view model's resolved pair belongs to this same pending
                // selection. Otherwise stop quietly and keep it pending.
                val resolved = viewModel.attributionState.value?.takeIf { it.first == pending } ?: return
                val agent = resolved.second
                val projected = viewModel.homeStateFlow.value.agentList.firstOrNull { it.id == agent.id }
                if (projected == null) {
                    HomeLogger.infoFor(
                        "home_select",
                        pending.installIdValue,
                        "result=waiting reason=projection_missing agentId=${agent.id}",
                    )
                    return
                }
                // Set for the duration of the selection so applySelectedHomeAgent neither records
                // a user intervention nor tracks an agent_select click. It also makes a re-entrant
                // call return early through the guard above.
                attributionSelectionOwned = true
                try {
                    applySelectedHomeAgent(projected, RcLinkType.VPS)
                    if (!pending.isAutoSendValue &&
                        !attributionDecisionStore.releaseAutoSend(pending.installIdValue, pending.accountIdValue)
                    ) {
                        HomeLogger.warn("home_select", "result=rejected reason=complete_failed")
                        // The pending selection is kept and the follow-up post is skipped, so a
                        // later call can try again.
                        return
                    }
                    pendingAttributedHomeSelection = null
                    HomeLogger.info(
                        "home_select",
                        "result=selected agentType=${pending.agentTypeValue} agentId=${agent.id} autoSend=${pending.isAutoSendValue}",
                    )
                    viewModel.draftStore.markApplied(pending, agent.id)
                } finally {
                    // Runs on every exit, including the early return on a failed auto-send
                    // release, so the flag never stays set.
                    attributionSelectionOwned = false
                }
                // Posted so the agent decision runs after this pass. Nothing runs if the view is
                // gone by then.
                view?.post { applyAttributionAgentDecisionIfReady() }
                return
            }
            // The account, space, link type or login no longer match, so the selection is
            // discarded for good.
            pendingAttributedHomeSelection = null
            HomeLogger.info("home_select", "result=dropped reason=scope_changed")
        }
    }

    private fun applyPromotionTopRight(promotion: PromotionTopRight?) {
        if (promotionTopRight != promotion) {
            promotionTopRight = promotion
            val last = lastHeaderButtonState
            if (last != null) {
                // Reset the remembered state so the header button renders again.
                lastHeaderButtonState = HomeGuideState.Hidden
                renderHeaderButton(last)
            }
        }
    }

    private fun applySelectedHomeAgent(
        agent: AgentVO,
        rcLinkType: RcLinkType,
        source: String = "home_entry",
        userInitiated: Boolean = true,
    ) {
        // Only user-initiated changes outside the attribution flow count as an intervention.
        if (userInitiated && !attributionSelectionOwned) markAttributionUserIntervention()
        // Empty when nothing is selected, so the first selection is still tracked as a change.
        val from = selectedAgent?.id.orEmpty()
        previewHomeAgent = null
        selectedAgent = agent
        viewModel.selectAgentIfValid(agent)
        viewModel.initializePluginDraft(agent.id)
        renderAgent()
        if (from != agent.id && userInitiated && !attributionSelectionOwned) {
            UtTrackManager.trackClick(
                ":::accio_message.agent_select_clk",
                mapOf(
                    "entrySource" to "home",
                    "fromAgentId" to from,
                    "interactionSource" to source,
                    "toAgentId" to agent.id,
                    "agentName" to agent.name,
                    "agentType" to (agent.agentType ?: ""),
                    "rcLinkType" to rcLinkType.name,
                ),
            )
        }
        refreshConversationOptionCatalogIfNeeded()
    }
}
