package com.galnetra.work.home

import android.alibaba.member.base.MemberInterface
import android.alibaba.support.base.fragment.ParentBaseFragment
import android.app.ActivityOptions
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener
import com.galnetra.android.app.R
import com.galnetra.work.aichat.AIChatActivity
import com.galnetra.work.aichat.ChatPageDiagnostics
import com.galnetra.work.home.widget.WorkAgentCarouselView
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.view.ShadowContainer
import com.galnetra.work.session.PendingTaskRegistry
import com.galnetra.work.widget.ComposeAttachmentItem
import com.galnetra.work.widget.ComposeBar
import com.galnetra.work.widget.ComposeModelPanelController
import com.galnetra.work.widget.ComposePluginPanelController
import com.galnetra.work.widget.ComposeSkillPanelController
import com.galnetra.work.widget.voice.ComposeVoiceController
import com.alibaba.intl.android.picture.widget.LoadableImageView
import unnamed.AttachmentStash
import unnamed.DailyCreditsPanel
import unnamed.HomeEntryAnalytics
import unnamed.OnboardingCategory
import unnamed.OnboardingSample
import unnamed.PromotionNotice
import unnamed.TaskFailureTracker
import unnamed.appendEntrySource

/**
 * Home page of the work module. Hands task submission off to the chat page once the
 * user taps send or selects an onboarding sample.
 */
class AccioWorkFragment : ParentBaseFragment(), AccioWorkHomeController {

    companion object {
        /**
         * Lives in the companion object, so a dismissal applies to every instance of this fragment
         * for the rest of the process, including ones recreated later.
         */
        private var isDailyCreditsBannerDismissedInSession: Boolean = false
    }

    private val exhibitionCoordinator by lazy { AccioWorkExhibitionCoordinator(ExhibitionHost()) }

    private val environmentGuideAutoDismiss = Runnable { onEnvironmentGuideTimeout() }

    private val environmentGuideLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        updateEnvironmentGuide()
    }

    /**
     * Gaining focus refreshes the guide and losing focus pauses it.
     */
    private val environmentGuideFocusListener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
        if (hasFocus) {
            updateEnvironmentGuide()
        } else {
            pauseEnvironmentGuide()
        }
    }

    /**
     * Gaining focus schedules a banner request and losing focus leaves the visibility state.
     */
    private val dailyCreditsWindowFocusListener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
        if (hasFocus) {
            scheduleDailyCreditsBannerRequest()
        } else {
            leaveDailyCreditsVisibility()
        }
    }

    internal val pendingAttachments: MutableList<ComposeAttachmentItem> = mutableListOf()

    // Plugin-only query preview for the built-in Accio Work assistant.
    private var previewQueryPluginIds: Set<String> = emptySet()
    private lateinit var modelPanelController: ComposeModelPanelController
    internal lateinit var composeBar: ComposeBar
    internal lateinit var agentCarousel: WorkAgentCarouselView
    internal lateinit var pluginPanelController: ComposePluginPanelController
    internal var selectedAgent: AgentVO? = null
    internal var previewHomeAgent: AgentVO? = null
    internal var carouselPreviewGeneration: Int = 0
    internal var isHomeVoiceInputVisible: Boolean = false
    internal lateinit var skillPanelController: ComposeSkillPanelController
    private var voiceController: ComposeVoiceController? = null
    private var previewHomeAgentIsLocalDefault: Boolean = false
    private var previewHomeAgentScope: String? = null
    private var carouselRenderScope: String? = null
    internal var deferredCarouselRender: Boolean = false

    private lateinit var assistantHero: OverflowNestedScrollView
    internal val homeEntryAnalytics = HomeEntryAnalytics()

    private var suppressOnboardingAskStartTextInvalidation = false
    private var preserveOnboardingAskStartForChatHandoff = false
    private var onboardingGeneration: Long = 0L
    private var pendingOnboardingReference: OnboardingReference? = null
    private var pendingDailyCreditsPanel: DailyCreditsPanel? = null
    private var pendingPromotionNotice: PromotionNotice? = null

    /**
     * The preview counts only while signed out, while it is the local default, and while it was
     * taken in the current home preview scope. Otherwise this returns null.
     */
    internal fun currentLocalHomePreview(): AgentVO? {
        val preview = previewHomeAgent
        return preview?.takeIf {
            previewHomeAgentIsLocalDefault &&
                previewHomeAgentScope == homePreviewScope() &&
                !AccioWorkRuntime.instance.sessionStateFlow.value.isSignedIn
        }
    }

    /**
     * A true result tells the caller to skip rendering now and marks the render as deferred.
     * Rendering goes ahead when the carousel is missing, idle or committing a selection. If the
     * scope changed mid-scroll, the scroll is cancelled and the preview ended so fresh content
     * renders at once.
     */
    private fun deferCarouselRenderIfNeeded(): Boolean {
        if (!::agentCarousel.isInitialized || !agentCarousel.isScrolling || agentCarousel.isCommittingSelection) {
            return false
        }
        if (carouselRenderScope != carouselScope()) {
            agentCarousel.cancelScroll()
            finishCarouselContentPreview()
            return false
        }
        deferredCarouselRender = true
        return true
    }

    /**
     * Also drops any queued panel or notice so neither can bring the banner back in this session.
     */
    private fun dismissDailyCreditsBanner(reason: String) {
        isDailyCreditsBannerDismissedInSession = true
        pendingDailyCreditsPanel = null
        pendingPromotionNotice = null
        hideDailyCreditsBanner(reason = reason, markDismissed = true)
    }

    /**
     * Each controller is dismissed only if it was initialised, since panels may never have been
     * set up.
     */
    internal fun dismissEnvironmentSensitivePanels() {
        if (::skillPanelController.isInitialized) {
            skillPanelController.dismiss()
        }
        if (::pluginPanelController.isInitialized) {
            pluginPanelController.dismiss()
        }
        if (::modelPanelController.isInitialized) {
            modelPanelController.dismiss()
        }
    }

    private fun dismissSkillPanelIfShowing() {
        if (::skillPanelController.isInitialized && skillPanelController.isShowing()) {
            skillPanelController.dismiss()
        }
    }

    private fun dispatchAccountReady(accountId: String?) {
        // A null or blank account id posts nothing.
        val resolvedId = accountId.orEmpty()
        if (!resolvedId.isBlank()) {
            val token = AccioWorkRuntime.instance.lifecycleToken(resolvedId)
            view?.post {
                val member = MemberInterface.S()
                // Re-checked when the posted block runs, not when it was posted. The fragment must
                // still have a view, the member must still match resolvedId, and the lifecycle
                // token must still be current. A null token skips the token check.
                if (isAdded && view != null && member.c0() && member.B() == resolvedId &&
                    (token == null || AccioWorkRuntime.instance.isTokenCurrent(token))
                ) {
                    prepareAccountAndResumeLoginSession(resolvedId)
                }
            }
        }
    }

    /**
     * Truncates toward zero. For example, 43 at density 2.625 gives 112.875, which becomes 112.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun endCarouselContentPreview() {
        val rootView = view ?: return
        // Captures the generation so that a newer preview started before the next draw keeps the
        // root hidden. A replaced root view is ignored too.
        val generation = carouselPreviewGeneration
        OneShotPreDrawListener.add(rootView) {
            if (!isAdded || view !== rootView) return@add
            if (generation != carouselPreviewGeneration) return@add
            rootView.visibility = View.VISIBLE
        }
        // Forces a draw pass so the one-shot pre-draw listener actually fires.
        rootView.invalidate()
    }

    /**
     * Created once on first use and cached, so the visibility callback is registered only once.
     */
    private fun ensureVoiceController(): ComposeVoiceController =
        voiceController ?: ComposeVoiceController(composeBar, requireActivity()).also { controller ->
            controller.setOnVoiceInputVisibilityChanged { visible ->
                isHomeVoiceInputVisible = visible
                // The callback can arrive after the view is destroyed or before the hero is
                // initialised, so onboarding visibility is only refreshed while both exist.
                if (isAdded && view != null && ::assistantHero.isInitialized) {
                    updateOnboardingVisibility()
                }
            }
            voiceController = controller
        }

    /**
     * Does nothing when no pending task matches this question in the selected agent's scope.
     */
    private fun failPendingTask(question: String, code: String, stage: String = "precheck") {
        val pendingTask = PendingTaskRegistry.instance.find(
            question,
            viewModel.pendingTaskScope(selectedAgent?.id),
        )
        if (pendingTask != null) {
            TaskFailureTracker.instance.markFailed(pendingTask.taskId, code, stage)
        }
    }

    private fun createOnboardingQueryText(sample: OnboardingSample): TextView {
        return TextView(requireContext()).apply {
            includeFontPadding = false
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            text = sample.resolveDisplayText()
            textSize = 14f
            setTextColor(ContextCompat.getColor(context, R.color.accio_on_secondary))
        }
    }

    private fun createOnboardingQueryRow(
        sample: OnboardingSample,
        recommended: Boolean = false,
        onClick: () -> Unit,
    ): LinearLayout {
        // Recommended rows are 36dp tall with no start padding. Plain rows are 43dp with 12dp
        // start padding.
        return (if (recommended) RecommendedQueryRow(requireContext()) else LinearLayout(requireContext())).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(if (recommended) 36 else 43),
            )
            gravity = Gravity.CENTER_VERTICAL
            orientation = LinearLayout.HORIZONTAL
            setPaddingRelative(if (recommended) 0 else dp(12), 0, dp(12), 0)
            isClickable = true
            isFocusable = true
            background = ContextCompat.getDrawable(context, R.drawable.bg_work_category_query_row)
            contentDescription = sample.resolveDisplayText()
            addView(
                ImageView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(dp(16), dp(16)).apply {
                        marginEnd = dp(8)
                    }
                    setImageResource(R.drawable.ic_onboarding_fill_arrow)
                    imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.accio_on_secondary))
                },
            )
            val queryText = createOnboardingQueryText(sample)
            if (recommended) {
                addView(
                    FrameLayout(context).apply {
                        // Weight 1 gives the frame the width left after the arrow. Clipping keeps
                        // the vertically centred text inside it.
                        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                        clipChildren = true
                        clipToPadding = true
                        queryText.layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER_VERTICAL,
                        )
                        addView(queryText)
                    },
                )
            } else {
                queryText.layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f,
                )
                addView(queryText)
            }
            setOnClickListener { onClick() }
        }
    }

    private fun createOnboardingTab(category: OnboardingCategory, index: Int, last: Boolean): ShadowContainer {
        val context = requireContext()
        val shadowBlurPx = onboardingPillShadowBlurPx()
        return wrapOnboardingPill(
            LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                orientation = LinearLayout.HORIZONTAL
                val padding = onboardingCategoryBubblePaddingPx()
                setPadding(padding, 0, padding, 0)
                // The icon is added only for a non-blank URL, so the pill can be text-only.
                if (!category.iconUrl.isBlank()) {
                    addView(
                        LoadableImageView(context).apply {
                            layoutParams = LinearLayout.LayoutParams(dp(16), dp(16)).apply {
                                marginEnd = dp(4)
                            }
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            imageTintList = ColorStateList.valueOf(
                                ContextCompat.getColor(context, R.color.work_action_primary),
                            )
                            load(category.iconUrl)
                        },
                    )
                }
                addView(
                    TextView(context).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        )
                        gravity = Gravity.CENTER
                        includeFontPadding = false
                        isSingleLine = true
                        maxWidth = dp(280)
                        ellipsize = TextUtils.TruncateAt.END
                        text = category.title
                        textSize = onboardingBubbleTitleSp()
                        setTextColor(ContextCompat.getColor(context, R.color.work_action_primary))
                    },
                )
            },
            height = onboardingCategoryBubbleHeightPx(),
            marginEnd = if (last) {
                0
            } else {
                // Each gap is reduced by twice the shadow blur. For example, a 24px gap with 6px
                // blur gives a 12px margin. The last pill gets no end margin.
                onboardingCategoryBubbleGapPx() - shadowBlurPx * 2
            },
            marginTop = -onboardingPillShadowBottomPadPx(),
        ).apply {
            contentDescription = category.title
            setOnClickListener { onOnboardingCategoryClick(category, index) }
        }
    }

    private fun dispatchChat(event: ChatLaunch.OpenChat) {
        homeEntryAnalytics.recordChatDispatch()

        val fromOnboarding = event.onboardingReferenceId != null
        // Set before the compose bar is cleared, for launches that came from an onboarding sample.
        preserveOnboardingAskStartForChatHandoff = fromOnboarding
        // Attachments are stashed and only the token goes into the URI. A null token means the
        // parameter is left out.
        val attachmentToken = AttachmentStash.instance.stash(event.attachments)
        // Plugin ids carried by the event take precedence over the current selection.
        val referencedPluginIds = event.homeReferencedPluginIds ?: viewModel.getSelectedPluginIds()
        val routeUri = Uri.Builder()
            .scheme("enalibaba")
            .authority("aiChat")
            .appendQueryParameter("chatLaunchId", event.chatLaunchId)
            .appendQueryParameter("question", event.question)
            .appendQueryParameter("title", getString(R.string.work_new_task))
            .appendQueryParameter("deviceName", event.deviceName)
            .appendQueryParameter("sessionModel", event.model.modelId)
            .appendQueryParameter("sessionModelDisplayName", event.model.displayName)
            .appendEntrySource(event.linkType)
            .apply {
                event.onboardingReferenceId?.let { appendQueryParameter("onboardingReferenceId", it) }
                event.explicitPluginBindingId?.let {
                    appendQueryParameter("explicitPluginBindingId", it)
                }
                if (attachmentToken != null) appendQueryParameter("attachmentToken", attachmentToken)
                if (!event.agentId.isNullOrBlank()) appendQueryParameter("agentId", event.agentId)
                event.connectorSelection?.let { appendQueryParameter("connectorSelection", it.toJson().toJSONString()) }
                event.connectorDraftHandoff?.let {
                    appendQueryParameter("connectorDraftHandoff", it)
                }
                // Referenced plugin ids are sent only for unattributed launches. Attributed
                // launches send the attribution fields instead.
                if (referencedPluginIds.isNotEmpty() && event.attributedAgentType == null) {
                    appendQueryParameter(
                        "referencedPluginIds",
                        referencedPluginIds.joinToString(","),
                    )
                }
                event.attributedAgentType?.let { agentType ->
                    appendQueryParameter("attributedAgentType", agentType)
                    appendQueryParameter("attributedAccountId", event.attributedAccountId)
                    appendQueryParameter("attributedSpaceKey", event.attributedSpaceKey)
                    appendQueryParameter("attributedInstallId", event.attributedInstallId)
                    event.attributedSpaceEpoch?.let { appendQueryParameter("attributedSpaceEpoch", it.toString()) }
                }
                event.conversationOptionId?.takeIf { it.isNotBlank() }?.let {
                    appendQueryParameter("conversationOptionId", it)
                }
            }
            .appendAgentSnapshot(event.agent)
            .build()
        // Attributed launches keep the pending attachments. All other launches clear them after
        // they are stashed.
        if (event.attributedAgentType == null) pendingAttachments.clear()

        // The launch consumes the onboarding state, so the generation advances and the reference,
        // owned plugin and category are all released.
        onboardingGeneration++
        pendingOnboardingReference = null
        releaseOnboardingOwnedPlugin()
        clearOnboardingCategory()
        // Suppresses the onboarding ask-start invalidation that clearing the text would trigger,
        // only for onboarding launches. The finally block resets the flag even if clear throws.
        suppressOnboardingAskStartTextInvalidation = fromOnboarding
        try {
            composeBar.clear()
        } finally {
            suppressOnboardingAskStartTextInvalidation = false
        }
        val diagnostics = ChatPageDiagnostics
        diagnostics.reportStage(event.chatLaunchId, "home_input_cleared")
        composeBar.clearInputFocusAndHideKeyboard()
        // Reports URI length and host state just before navigation so a failed handoff can be
        // traced.
        diagnostics.reportStage(
            event.chatLaunchId,
            "home_route_dispatch",
            mapOf(
                "uriLength" to routeUri.toString().length.toString(),
                "hostResumed" to isResumed.toString(),
                "hostFinishing" to requireActivity().isFinishing.toString(),
            ),
        )
        // Animated attributed entries start the chat activity directly so the custom enter and
        // exit animations apply. All other launches go through the route string.
        if (event.animateAttributedEntry) {
            startActivity(
                Intent(requireActivity(), AIChatActivity::class.java).apply {
                    data = routeUri
                },
                ActivityOptions.makeCustomAnimation(
                    requireActivity(),
                    R.anim.attributed_chat_enter,
                    R.anim.attributed_home_exit,
                ).toBundle(),
            )
        } else {
            android.nirvana.core.bus.route.c.j().k().jumpPage(requireActivity(), routeUri.toString())
        }
        // Reached once navigation returns, so its absence after home_route_dispatch marks where
        // the handoff stopped.
        diagnostics.reportStage(event.chatLaunchId, "home_route_returned")
    }

    /**
     * Uses the agent's own plugin ids when it has some. Otherwise it falls back to the preview
     * set, which may be empty.
     */
    internal fun displayedPluginIds(): List<String> {
        val selectedId = homeAgentPresentation().agentId
        return if (selectedId != null) {
            viewModel.getPluginIdsFor(selectedId) ?: previewQueryPluginIds.toList()
        } else {
            previewQueryPluginIds.toList()
        }
    }

    /**
     * Falls back to the local agent when the presentation carries no agent.
     */
    private fun displayedHomeAgent(): AgentVO = homeAgentPresentation().agent ?: localAccioAgent()
}
