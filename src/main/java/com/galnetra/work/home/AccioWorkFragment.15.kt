package com.galnetra.work.home

import android.alibaba.support.base.fragment.ParentBaseFragment
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.galnetra.android.app.R
import com.galnetra.work.connectors.ConnectorBindingController
import com.galnetra.work.connectors.ConnectorBindingPolicy
import com.galnetra.work.home.promotions.HomeTaskCardsSheet
import com.galnetra.work.home.promotions.createEntryView
import com.galnetra.work.home.widget.HomeAgentContentTransition
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.agentinstall.AccioWorkConversationOption
import com.galnetra.work.widget.ComposeAttachmentItem
import com.alibaba.android.sourcingbase.SourcingBase
import unnamed.AccioWorkOnboardingConfig
import unnamed.AgentSelector
import unnamed.AgentSession
import unnamed.AgentTypeRules
import unnamed.CategoryTextRotator
import unnamed.ConversationOptionsCache
import unnamed.FatiguePolicy
import unnamed.HomeTaskCardsAnalytics
import unnamed.LinkTracker
import unnamed.Sample
import unnamed.SessionHolder

class AccioWorkFragment : ParentBaseFragment(), AccioWorkHomeController {
    private lateinit var heroStack: ViewGroup

    companion object {
        fun newInstance() = AccioWorkFragment()

        @JvmStatic
        fun prepare() = Unit
    }

    internal var onboardingConfig: AccioWorkOnboardingConfig = AccioWorkOnboardingConfig()
    private val carouselContents: MutableMap<String, CarouselContent> = mutableMapOf()
    var selectedAgent: AgentVO? = null
    var selectedConversationOption: AccioWorkConversationOption? = null
    private var displayedRecommendedQueries: List<Sample> = emptyList()
    internal val pendingAttachments: MutableList<ComposeAttachmentItem> = mutableListOf()
    var isHomeVoiceInputVisible: Boolean = false
        private set
    var homeTaskSheet: HomeTaskCardsSheet? = null
        private set

    private var connectorBindingController: ConnectorBindingController? = null

    private fun prepareCarouselContent(agent: AgentVO): CarouselContent? {
        // Cache keyed by agent id. A hit returns the earlier snapshots without rebuilding any
        // views.
        carouselContents[agent.id]?.let { return it }
        // Once four entries are held, the whole cache is dropped before a new one is added, so it
        // never holds more than four.
        if (carouselContents.size >= 4) {
            carouselContents.clear()
        }

        val agentConfig = AgentHomeSelector.resolveAgentConfig(agent, onboardingConfig)
        val runtime = SourcingBase.getInstance().runtimeContext
        val type = agent.agentType?.trim() ?: ""
        val recommendedQueries = CategoryTextRotator.getInstance().pickQueries(
            listOf(
                runtime.isAccioCnApp.toString(),
                runtime.currentLanguage,
                if (onboardingConfig.agentDataMap.containsKey(type)) type else "accio",
            ),
            agentConfig.keys(),
            excluded = displayedRecommendedQueries,
        )
        val linkType = viewModel.linkTypeFlow.value
        val linkKey = viewModel.getLinkKey(linkType)
        val sameAgent = agent.id == selectedAgent?.id
        // conversationOptions 仅在已登录且已选中 agent 时查询（先按目标查，未命中再查通用缓存）
        val catalog = when {
            // For the agent already selected, reuse its cached catalog and current option so the
            // preview matches what is on screen.
            sameAgent -> exhibitionCoordinator.getCachedCatalog()
            isLoggedIn() && selectedAgent != null && agent.hasConversationOptions == true ->
                ConversationOptionsCache.getForTarget(agent.id, linkType, linkKey)
                    ?: ConversationOptionsCache.get(agent.id, linkType, linkKey)
            else -> null
        }
        // The link's source2 is used only when the tracker matches this account, agent, link key
        // and link type. A null account or key is compared as "".
        val initialOptionId = LinkTracker.current?.takeIf {
            it.matches(SessionHolder.getInstance().accountId.orEmpty(), agent.id, linkKey.orEmpty(), linkType.name)
        }?.source2
        val selectedOption = when {
            sameAgent -> selectedConversationOption
            else -> initialOptionId?.let { catalog?.option(it) }
                ?: catalog?.automaticOption(System.currentTimeMillis())
        }

        val contentView = layoutInflater.inflate(
            R.layout.view_work_home_content,
            FrameLayout(requireContext()),
            false,
        ) as ConstraintLayout
        // 已登录才查换绑箭头
        val boundProvider = contentView.let {
            if (!isLoggedIn()) null
            else ConnectorBindingPolicy.resolveProvider(agent)
                ?.takeIf { connectorBindingController?.isProviderUnbound(it) == true }
        }
        contentView.findViewById<TextView>(R.id.accio_work_agent_desc).apply {
            text = agent.description?.takeIf { it.isNotBlank() }
                ?: getString(R.string.work_accio_assistant_desc)
            gravity = Gravity.START
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.accio_on_secondary))
            TextViewCompat.setLineHeight(this, dp(21))
            // The description shows only when there are no recommended queries and its text is not
            // blank.
            visibility = if (recommendedQueries.isEmpty() && !text.isBlank()) View.VISIBLE else View.GONE
        }
        contentView.findViewById<LinearLayout>(R.id.accio_work_recommended_queries).apply {
            visibility = if (recommendedQueries.isEmpty()) View.GONE else View.VISIBLE
            populateRecommendedQueries(this, recommendedQueries, shouldShowRecommendedRefresh(agentConfig.pool(), boundProvider != null))
        }
        // 换绑箭头按查询列表与描述的可见性定位
        contentView.findViewById<View>(R.id.accio_work_bind_store).apply {
            visibility = if (boundProvider != null) View.VISIBLE else View.GONE
            // Reads the description's visibility, so it must run after the description block sets
            // it.
            positionStoreBindingGuide(
                this,
                hasQueries = recommendedQueries.isNotEmpty(),
                hasDescription = contentView.findViewById<TextView>(R.id.accio_work_agent_desc).visibility == View.VISIBLE,
            )
        }
        // Measured off screen at the hero width and the layout's fixed height. Nothing is
        // attached, so the size must be forced before the snapshot.
        contentView.measure(
            View.MeasureSpec.makeMeasureSpec(heroStack.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(contentView.layoutParams.height, View.MeasureSpec.EXACTLY),
        )
        contentView.layout(0, 0, contentView.measuredWidth, contentView.measuredHeight)
        // If any snapshot fails, null is returned and nothing is cached for this agent.
        val contentBitmap = HomeAgentContentTransition.snapshot(contentView) ?: return null

        // Onboarding bar snapshot
        val onboardingQueriesView = view?.findViewById<View>(R.id.accio_work_onboarding_queries) ?: return null
        val offscreenScroll = HorizontalScrollView(requireContext()).apply {
            clipChildren = false
            clipToPadding = false
            isHorizontalScrollBarEnabled = false
            setPadding(
                onboardingQueriesView.paddingLeft,
                onboardingQueriesView.paddingTop,
                onboardingQueriesView.paddingRight,
                onboardingQueriesView.paddingBottom,
            )
        }
        val offscreenBar = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            clipChildren = false
            clipToPadding = false
        }
        val categories = agentConfig.categories()
        val options = agentConfig.options(selectedOption?.id)
        // 头部气泡读快照：不发起网络、不碰 FatiguePolicy。未命中 = 无气泡。
        val snapshot = viewModel.homePromotionSnapshotState.value?.takeIf {
            isLoggedIn() && it.context == viewModel.getDraftContextKey()
        }
        val sceneEntries = snapshot?.config?.entries.orEmpty()
        val headerEntry = AgentSelector.resolveEntry(sceneEntries, agent, viewModel.agentsFlow.value)
        headerEntry?.let {
            offscreenBar.addView(wrapOnboardingPill(createEntryView(requireContext(), it), onboardingCategoryBubbleHeightPx(),
                // 与后面 tab 的间距扣掉两侧阴影 blur；无 tab 时为 0
                marginEnd = if (categories.isEmpty() && options.isEmpty()) 0 else onboardingCategoryBubbleGapPx() - onboardingPillShadowBlurPx() * 2,
                marginBottom = -onboardingPillShadowBottomPadPx()))
        }
        // Bar order is header entry first, then options, then categories.
        options.forEach { option -> offscreenBar.addView(createOnboardingOptionTab(option)) }
        categories.forEachIndexed { index, category ->
            offscreenBar.addView(createOnboardingTab(category, index, isLast = index == categories.lastIndex))
        }
        offscreenScroll.addView(offscreenBar, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Before the real bar has been laid out its width is 0, so the hero width is used instead.
        val barWidth = onboardingQueriesView.width.takeIf { it > 0 } ?: heroStack.width
        val barHeight = onboardingQueriesView.layoutParams.height
        offscreenScroll.measure(
            View.MeasureSpec.makeMeasureSpec(barWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(barHeight, View.MeasureSpec.EXACTLY),
        )
        offscreenScroll.layout(0, 0, barWidth, barHeight)
        // Left null when the bar has no children or voice input is showing.
        val queriesBitmap = if (offscreenBar.childCount == 0 || isHomeVoiceInputVisible) {
            null
        } else {
            offscreenScroll
        }

        // Heading snapshot
        val heroOverlayHeading = view?.findViewById<View>(R.id.accio_work_home_heading) ?: return null
        // Inflated against the real parent only to get matching layout params. It is not attached.
        val headingContent = layoutInflater.inflate(
            R.layout.view_work_home_heading,
            heroOverlayHeading.parent as ViewGroup,
            false,
        ).apply {
            layoutDirection = heroOverlayHeading.layoutDirection
            applyHomeTitleLayout(this, agent)
            val helpPrompt = findViewById<TextView>(R.id.accio_work_help_prompt)
            helpPrompt.typeface = heroOverlayHeading.findViewById<TextView>(R.id.accio_work_help_prompt).typeface
            helpPrompt.text = agentConfig.helpText(boundProvider != null).ifEmpty { getString(R.string.work_onboarding_help_title) }
            var optionTitle = conversationOptionTitle(catalog, selectedOption)
            // Agent types that do not support a conversation title get no badge. INVISIBLE keeps
            // the badge's space in the layout.
            optionTitle = if (AgentTypeRules.supportsConversationTitle(agent.agentType)) optionTitle else null
            val badge = findViewById<View>(R.id.accio_work_conversation_option_shadow)
            badge.visibility = if (optionTitle == null) View.INVISIBLE else View.VISIBLE
            optionTitle?.let { bindConversationOptionBadge(badge, it, selectedOption?.id) }
            measure(
                View.MeasureSpec.makeMeasureSpec(heroOverlayHeading.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(heroOverlayHeading.layoutParams.height, View.MeasureSpec.EXACTLY),
            )
            layout(0, 0, measuredWidth, measuredHeight)
        }

        // Only reached when every snapshot succeeded, so a cached entry is always complete.
        val entry = CarouselContent(recommendedQueries, contentBitmap, queriesBitmap, headingContent)
        carouselContents[agent.id] = entry
        return entry
    }

    internal fun presentHomeTaskCards(presentation: AgentSession, fatigue: FatiguePolicy) {
        // Nothing is shown unless this presentation is still the pending one and login has
        // finished.
        if (viewModel.getPendingHomeTaskPresentation() != presentation || !isHomeTaskLoginFlowComplete()) {
            return
        }
        val analytics = presentation.analytics
        // lateinit lets the close callback compare against the sheet it belongs to.
        lateinit var sheet: HomeTaskCardsSheet
        sheet = HomeTaskCardsSheet(
            requireContext(),
            presentation.scope,
            presentation.agents,
            {
                // Checked again at load time, because the pending presentation or login state may
                // have changed since the sheet was created.
                viewModel.getPendingHomeTaskPresentation() == presentation && isHomeTaskLoginFlowComplete() &&
                        presentation.loadOnce {
                            val live = viewModel.homePromotionSnapshotState.value?.config?.scene
                            // Showing requires the draft context and the live snapshot context to
                            // both match this presentation, a live scene with no block reason, and
                            // fatigue allowance for this sample key.
                            val shown = isHomeTaskLoginFlowComplete() &&
                                viewModel.getDraftContextKey() == presentation.config &&
                                viewModel.homePromotionSnapshotState.value?.context == presentation.config &&
                                live != null && homeTaskBlockReason(live) == null &&
                                fatigue.allows(live.frequency, presentation.sampleKey)
                            // The visit flag and exposure tracking are set only when the panel is
                            // actually shown.
                            if (shown) {
                                setHomePromotionShownThisVisit(true)
                                analytics.trackPanelExposure()
                            }
                            shown
                        }
            },
            { reason ->
                analytics.trackPanelClose(reason)
                // Clears last seen only if no newer presentation has replaced this one.
                if (viewModel.getPendingHomeTaskPresentation() == presentation) viewModel.setLastSeen(null)
                // Identity check, so closing an older sheet never clears a newer one.
                if (homeTaskSheet === sheet) homeTaskSheet = null
                // Posted so it runs after the close handling. It is skipped if the view is gone.
                view?.post { applyAttributionAgentDecisionIfReady() }
            },
            { rawCard ->
                if (!presentation.isCancelled) {
                    val eventParams = analytics.cardParams(rawCard)
                    // Prechecks run in a fixed order, and each tap records at most one failure
                    // reason.
                    when {
                        !isHomeTaskLoginFlowComplete() -> HomeTaskCardsAnalytics.trackFailure(eventParams, "login_required", "precheck")
                        viewModel.getDraftContextKey() != presentation.config || !isResumed -> HomeTaskCardsAnalytics.trackFailure(eventParams, "environment_not_ready", "precheck")
                        else -> {
                            val targetAgent = AgentSelector.findAgentByKey(rawCard.agentKey, viewModel.agentsFlow.value)
                            when {
                                targetAgent == null -> HomeTaskCardsAnalytics.trackFailure(eventParams, "target_unavailable", "agent")
                                pendingAttachments.isNotEmpty() -> HomeTaskCardsAnalytics.trackFailure(eventParams, "existing_attachments", "precheck")
                                else -> {
                                    applySelectedHomeAgent(targetAgent, viewModel.linkTypeFlow.value)
                                    // The switch can fail to take effect. The sample is submitted
                                    // only once the target agent is actually selected.
                                    if (selectedAgent?.id != targetAgent.id) {
                                        HomeTaskCardsAnalytics.trackFailure(eventParams, "agent_switch_failed", "agent")
                                    } else {
                                        applyOnboardingSample(
                                            Sample(rawCard.query, imgLinks = rawCard.imgLinks, queryDisplay = rawCard.queryDisplay),
                                            category = null,
                                            categoryPosition = 0,
                                            queryPosition = presentation.scope.cards.indexOf(rawCard),
                                            autoSubmit = true,
                                            taskTracking = eventParams,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            },
            analytics::trackCardExposure,
        )
        homeTaskSheet = sheet
        sheet.show()
    }
}
