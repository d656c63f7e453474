package com.galnetra.work.home

import android.alibaba.support.base.fragment.ParentBaseFragment
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.transition.Fade
import androidx.transition.Transition
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.galnetra.android.app.R
import com.galnetra.android.image.RoundImageView
import com.galnetra.work.home.util.AccioWorkAvatarLoader
import com.galnetra.work.home.widget.HomeAgentContentTransition
import com.galnetra.work.home.widget.WorkAgentCard
import com.galnetra.work.home.widget.WorkAgentCarouselView
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.widget.ComposeAttachController
import com.galnetra.work.widget.ComposeAttachmentItem
import com.galnetra.work.widget.ComposeAttachmentUploader
import com.galnetra.work.widget.ComposeBar
import com.galnetra.work.widget.ComposeModelPanelController
import com.galnetra.work.widget.ComposePluginPanelController
import com.galnetra.work.widget.ComposeSkillPanelController
import unnamed.AccioDPLToast
import unnamed.AccioWorkAgentAvatarPresentation
import unnamed.AutoFreeEvaluator
import unnamed.PositionYTransition
import unnamed.UtTrackManager

class AccioWorkFragment : ParentBaseFragment(), AccioWorkHomeController {
    private lateinit var heroStack: ViewGroup
    internal lateinit var agentCarousel: WorkAgentCarouselView
    private var carouselBodyTransition: HomeAgentContentTransition? = null
    private var carouselBarTransition: HomeAgentContentTransition? = null
    private var carouselHeadingTransition: HomeAgentContentTransition? = null
    private var carouselRenderScope: String? = null
    private var agentLayoutInitialized = false
    internal var finishingCarouselPreview = false
    private lateinit var assistantHero: OverflowNestedScrollView
    internal lateinit var composeBar: ComposeBar
    internal lateinit var pluginPanelController: ComposePluginPanelController
    private lateinit var attachController: ComposeAttachController
    internal lateinit var skillPanelController: ComposeSkillPanelController
    private lateinit var modelPanelController: ComposeModelPanelController
    private lateinit var attachmentUploader: ComposeAttachmentUploader
    internal val pendingAttachments = mutableListOf<ComposeAttachmentItem>()

    internal var selectedAgent: AgentVO? = null

    private fun beginCarouselContentPreview() {
        // Settle any earlier preview first so only one set of carousel transitions exists at a
        // time.
        finishCarouselContentPreview()
        // The scope is recorded before the early return, so it is set even when no motion runs.
        carouselRenderScope = carouselScope()
        val root = view as? ViewGroup
        // Skip when motion is off or the hero is hidden or not yet measured; a zero height leaves
        // nothing to animate.
        if (root == null || !agentMotionEnabled() || assistantHero.visibility != View.VISIBLE || assistantHero.height <= 0) return
        // End running transitions so the start values captured below are settled positions, not
        // mid-animation ones.
        TransitionManager.endTransitions(root)
        cancelRecommendedQueryAnimations()
        carouselBodyTransition = HomeAgentContentTransition.createTransition(
            content = root.findViewById(R.id.accio_work_hero_content),
            root = heroStack
        )
        carouselBarTransition = HomeAgentContentTransition.createTransition(
            content = root.findViewById(R.id.accio_work_onboarding_queries),
            root = root
        )
        val heading = root.findViewById<View>(R.id.accio_work_home_heading)
        carouselHeadingTransition = HomeAgentContentTransition.createTransition(
            content = heading,
            root = heading.parent as ViewGroup,
            positionOnly = true
        )
    }

    private fun beginHomeContentTransition() {
        // Yields to the carousel preview: skipped while its transition exists, while it is
        // finishing, or while the carousel scrolls. The isInitialized check avoids touching the
        // carousel before it is assigned.
        if (carouselBodyTransition != null || finishingCarouselPreview ||
            (::agentCarousel.isInitialized && agentCarousel.isScrolling())
        ) return
        val root = view as? ViewGroup ?: return
        // A delayed transition needs a resumed, shown and laid-out root to capture real start
        // values.
        if (!agentLayoutInitialized || !isResumed || !root.isShown || !ViewCompat.isLaidOut(root)) return
        if (!agentMotionEnabled()) return
        // Fade and vertical motion run in parallel rather than in sequence.
        val transition = TransitionSet().setOrdering(TransitionSet.ORDERING_TOGETHER)
        val body = Fade().setDuration(180L)
            .addTarget(R.id.accio_work_agent_desc)
            .addTarget(R.id.accio_work_help_prompt)
            .addTarget(R.id.accio_work_conversation_option_shadow)
            .addTarget(R.id.accio_work_recommended_queries)
            .addTarget(R.id.accio_work_onboarding_queries)
            .addTarget(R.id.accio_work_category_query_list)
            .addTarget(R.id.accio_work_assistant_hero)
        transition.addTransition(body)
        // Vertical position motion only runs while the keyboard is hidden.
        if (!isHomeKeyboardVisible()) {
            // Cubic ease-in-out curve: slow start, slow end.
            transition.addTransition(PositionYTransition().setDuration(240L)
                .setInterpolator(PathInterpolator(0.42f, 0f, 0.58f, 1f))
                .addTarget(R.id.accio_work_hero_content))
        }
        TransitionManager.beginDelayedTransition(root, transition)
        // Asks for a redraw on the next animation frame so the pending transition gets drawn.
        root.postInvalidateOnAnimation()
    }

    private fun bindAgentAvatar(
        imageView: RoundImageView,
        agent: AgentVO?,
        sizePx: Int,
        cornerRadiusPx: Float,
        generatedBackground: Boolean = true,
        onBitmap: ((Bitmap) -> Unit)? = null
    ) {
        // Guest drawable chosen when there is no session, or when nothing is selected and this is
        // the "accio" agent; 0 means no fallback.
        val guestFallback = if (!hasSessionForSubmit() || (selectedAgent == null && agent?.id == "accio")) when (agent?.agentType) {
            "omni-ecommerce-manager" -> R.drawable.work_guest_agent_ecommerce
            "accio-com-buyer-assistant" -> R.drawable.work_guest_agent_sourcing
            "design_expert" -> R.drawable.work_guest_agent_design
            else -> R.drawable.work_guest_agent_accio
        } else 0
        if (agent != null) {
            AccioWorkAvatarLoader.loadAgentAvatar(
                agent,
                imageView,
                sizePx,
                onBitmap,
                false,
                guestFallback,
                generatedBackground,
                usesGeneratedAvatar(agent)
            )
        } else {
            AccioWorkAvatarLoader.clearView(imageView)
            // 0 is the "no fallback" marker and is never passed as a resource.
            if (guestFallback != 0) imageView.setImageResource(guestFallback)
        }
        // Radius is applied in both branches, after the image is set.
        imageView.setRadius(cornerRadiusPx)
    }

    internal fun bindCarouselCard(card: WorkAgentCard, agent: AgentVO, preview: Boolean) {
        // Blank names show the default assistant title; contentDescription keeps the raw name.
        card.agentName = agent.name.ifBlank { getString(R.string.work_accio_assistant) }
        card.contentDescription = agent.name
        card.freeBadgeVisible = AutoFreeEvaluator.isFreeAgent(agent, AutoFreeEvaluator.nowMillis())
        val sizePx = dp(84)
        // Bundled guest art is used only for previews of default agents that have no avatar of
        // their own.
        val showsGuestAvatar = preview &&
                agent.avatarUrl.isNullOrBlank() &&
                agent.avatar.isNullOrBlank() &&
                AgentPriorityStore.defaultAgentIds.contains(agent.id)
        // When beginAvatarBinding returns false, nothing below runs, including the plate sync.
        if (!card.beginAvatarBinding(
                agent = agent,
                guestAvatar = showsGuestAvatar,
                generateAvatar = !showsGuestAvatar && usesGeneratedAvatar(agent),
                presentation = AccioWorkAgentAvatarPresentation.fromAgent(agent)
            )
        ) return
        if (showsGuestAvatar) {
            AccioWorkAvatarLoader.clearView(card.avatarView)
            card.avatarView.setImageResource(
                when (agent.agentType) {
                    "accio-com-buyer-assistant" -> R.drawable.work_guest_agent_sourcing
                    "design_expert" -> R.drawable.work_guest_agent_design
                    else -> R.drawable.work_guest_agent_accio
                }
            )
            // Half the side length turns the square avatar into a circle.
            card.avatarView.setRadius(sizePx / 2f)
        } else {
            // The callback re-syncs the plate once the loaded bitmap arrives; the sync after this
            // block covers the image shown before that.
            bindAgentAvatar(card.avatarView, agent, sizePx, sizePx / 2f, false) {
                card.syncPlateFromAvatar()
            }
        }
        card.syncPlateFromAvatar()
    }

    private fun bindComposer() {
        attachController = ComposeAttachController(this, object : ComposeAttachController.Callback {
            override fun onAttachmentSelected(attachment: ComposeAttachController.Attachment) {
                val item = attachment.toComposeAttachmentItem()
                // The item is in the list before upload starts, so the upload callbacks can find
                // it by id.
                pendingAttachments.add(item)
                // Assigned again after each change so the bar receives the updated list.
                composeBar.attachments = pendingAttachments
                attachmentUploader.uploadItem(item)
            }

            override fun onSkillClick() {
                UtTrackManager.trackClick(
                    ":::accio_message.skill_entry_clk",
                    mapOf(
                        "entrySource" to "attach_menu",
                        "agentId" to (selectedAgent?.id ?: ""),
                        "rcLinkType" to viewModel.linkTypeFlow.value.name
                    )
                )
                showSkillPanel("")
            }
        })
        attachmentUploader = ComposeAttachmentUploader(
            activity = requireActivity(),
            callback = object : ComposeAttachmentUploader.Callback {
                // Progress is not shown; only success and failure change the item.
                override fun onUploadProgress(itemId: String, percent: Int) {}

                override fun onUploadSuccess(itemId: String, url: String, ossPath: String, md5: String) {
                    updateAttachment(itemId) {
                        it.copy(
                            loadState = ComposeAttachmentItem.State.SUCCESS,
                            url = url,
                            ossPath = ossPath,
                            md5 = md5
                        )
                    }
                }

                override fun onUploadFail(itemId: String, error: String) {
                    updateAttachment(itemId) {
                        it.copy(loadState = ComposeAttachmentItem.State.FAIL, errorMessage = error)
                    }
                    // The context is gone once detached; the toast is then skipped.
                    context?.let { ctx ->
                        AccioDPLToast.showText(
                            ctx,
                            ctx.getString(R.string.work_attachment_upload_failed)
                        )
                    }
                }
            },
            getOssBizId = { AccioWorkAttachmentPlanner.ossBizId }
        )
        skillPanelController = ComposeSkillPanelController { skill -> selectSkill(skill) }
        // Ineligible turns auto-free off; eligible but locked (non-empty lock list) also turns it
        // off if on. Either way the control's editability follows eligibility.
        composeBar.onAutoFreeEligibilityChanged = updateLambda@{ eligible ->
            if (!eligible) {
                if (viewModel.autoFreeModeFlow.value) viewModel.setAutoFreeMode(false)
            } else if (viewModel.autoFreeModeFlow.value && viewModel.autoFreeControlLockedFlow.value.isNotEmpty()) {
                viewModel.setAutoFreeMode(false)
            }
            syncAutoFreeControl(editable = eligible)
        }
        // Picking a model manually leaves auto-free mode before the model id is set.
        modelPanelController = ComposeModelPanelController(viewLifecycleOwner.lifecycleScope) { model ->
            if (viewModel.autoFreeModeFlow.value) viewModel.setAutoFreeMode(false)
            viewModel.setSelectedModelId(model.id)
        }
        pluginPanelController = ComposePluginPanelController { pluginId, isOnboarding, allReferencedIds, complete ->
            requestPluginSelection(isOnboarding, allReferencedIds, complete)
        }
        composeBar.onHomeCategoryClose = {
            if (viewModel.linkTypeFlow.value == RcLinkType.GENERAL && composeBar.currentInputType == InputType.INPUT) {
                animateCategoryListOut()
            }
        }
        composeBar.onClearAll = { animateCategoryListOut() }
        composeBar.onInputFocusChanged = { focused ->
            if (requestedLinkType == RcLinkType.GENERAL) {
                viewModel.setRecommendedQueryRequested(focused, viewModel.recommendedQueryTriggerAction)
            }
            syncCategoryAvatar()
            syncRecommendedQueries(animate = focused, forceRefresh = focused && requestedLinkType == RcLinkType.GENERAL)
            UtTrackManager.trackClick(
                UtHomeEvent.INPUT_AREA_CLK,
                mapOf(
                    "rcLinkType" to viewModel.linkTypeFlow.value.name,
                    "input_state" to if (focused) "focused" else "blurred"
                )
            )
        }
        // Typing collapses the category list on the general link; clearing the text in input mode
        // shows the category anchor again.
        composeBar.onTextChanged = { text ->
            syncCategoryAvatar()
            syncRecommendedQueries(animate = false, forceRefresh = false)
            syncSelectionRecommendedQueries(text, viewModel.selectionRecommendedQueryBasePrompt)
            if (viewModel.linkTypeFlow.value == RcLinkType.GENERAL &&
                text.isNotEmpty()
            ) {
                viewModel.setCategoryListExpanded(false)
            }
            if (text.isEmpty() && composeBar.currentInputType == InputType.INPUT) {
                viewModel.setShowHomeCategoryAnchor(true)
            }
        }
        // On the general link, submit sends nothing; it collapses the input and refreshes the
        // category list.
        composeBar.onSubmit = { text ->
            when (viewModel.linkTypeFlow.value) {
                RcLinkType.PLUGIN -> submitPluginSession(text)
                RcLinkType.SKILL -> submitSkillSession(text)
                RcLinkType.GENERAL -> {
                    if (composeBar.currentInputType == InputType.INPUT) composeBar.collapseInputType()
                    updateCategoryListState(eager = true, animate = true)
                }
            }
        }
        composeBar.onExtraActionClick = { action ->
            when (action) {
                ComposeExtraAction.ATTACH -> attachController.showMenu()
                ComposeExtraAction.AGENT,
                ComposeExtraAction.SKILL,
                ComposeExtraAction.PLUGIN -> showSkillPanel("")
                ComposeExtraAction.AUTO_FREE -> {
                    // The target state is computed first so the click event logs the state being
                    // switched to.
                    val next = !viewModel.autoFreeModeFlow.value
                    UtTrackManager.trackClick(
                        UtHomeEvent.AUTO_FREE_MODE_CLK,
                        mapOf(
                            "targetState" to if (next) "on" else "off",
                            "locked" to viewModel.autoFreeControlLockedFlow.value.isNotEmpty()
                        )
                    )
                    viewModel.setAutoFreeMode(next)
                }
            }
        }
        composeBar.onPlaceholderClick = { action ->
            when (action) {
                ComposeBar.PlaceholderAction.PLUGIN -> {
                    // Snapshot of the current plugin ids, passed as the panel's preselection.
                    val ids = viewModel.pluginIdListFlow.value.toSet()
                    pluginPanelController.show(
                        anchor = composeBar,
                        isOnboarding = false,
                        selectedIds = ids
                    ) { _ ->
                        viewModel.refreshPluginCount()
                    }
                }

                ComposeBar.PlaceholderAction.PLUGIN_ONBOARDING -> {
                    val ids = viewModel.pluginIdListFlow.value.toSet()
                    // The plugin card is marked toggled only when the selection actually changed.
                    requestPluginSelection(isOnboarding = true, selectedIds = ids) { changed ->
                        if (changed) viewModel.setPluginCardToggled(true)
                    }
                }

                // Under a plugin link the panel opens with an empty query instead of the typed
                // text.
                ComposeBar.PlaceholderAction.AGENT -> showSkillPanel(if (requestedLinkType == RcLinkType.PLUGIN) "" else composeBar.currentText)
                ComposeBar.PlaceholderAction.SKILL -> showSkillPanel(composeBar.currentText)
                ComposeBar.PlaceholderAction.AUTO_FREE -> {
                    val next = !viewModel.autoFreeModeFlow.value
                    UtTrackManager.trackClick(
                        UtHomeEvent.AUTO_FREE_MODE_CLK,
                        mapOf(
                            "targetState" to if (next) "on" else "off",
                            "locked" to viewModel.autoFreeControlLockedFlow.value.isNotEmpty()
                        )
                    )
                    viewModel.setAutoFreeMode(next)
                }
                null -> Unit
            }
        }
        composeBar.onAttachClick = { attachController.showMenu() }
        // Removal is by item id; once the list is empty the attribution agent decision gets
        // another chance to apply.
        composeBar.onAttachmentRemove = { itemId ->
            pendingAttachments.removeAll { it.readItemId() == itemId }
            composeBar.attachments = pendingAttachments
            if (pendingAttachments.isEmpty()) {
                applyAttributionAgentDecisionIfReady()
            }
        }
        composeBar.onPluginClick = plugin@{ anchor ->
            requestPluginSelection(
                isOnboarding = true,
                selectedIds = viewModel.selectedPluginIds()
            ) { changed ->
                if (changed) {
                    viewModel.setPluginCardToggled(true)
                }
            }
        }
        composeBar.onOnboardingPluginRemove = { pluginId ->
            viewModel.removeSelectedPluginId(pluginId)
            viewModel.setPluginCardToggled(true)
        }
        composeBar.onSkillQueryChanged = query@{ query ->
            showSkillPanel(query)
        }
        composeBar.onSkillQueryDismiss = { skillPanelController.dismiss() }
        composeBar.onVoiceClick = {
            UtTrackManager.trackClick(
                UtHomeEvent.VOICE_ENTRY_CLK,
                mapOf("rcLinkType" to viewModel.linkTypeFlow.value.name)
            )
        }
        composeBar.onSwitchModel = {
            viewModel.refreshModelSelection()
            modelPanelController.show(composeBar, viewModel.availableModelsFlow.value, viewModel.selectedModelFlow.value)
        }
        // Renders the current link type last, after every callback is wired.
        renderLinkType(viewModel.linkTypeFlow.value)
    }

}
