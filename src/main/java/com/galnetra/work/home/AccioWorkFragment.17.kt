package com.galnetra.work.home

import android.alibaba.support.base.fragment.ParentBaseFragment
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R
import com.galnetra.work.home.promotions.createEntryView
import com.galnetra.work.home.widget.WorkAgentCarouselView
import com.galnetra.work.link.LinkReadinessPhase
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.agentinstall.AccioWorkConversationOption
import com.galnetra.work.sdk.agentinstall.AccioWorkConversationOptionsCatalog
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.widget.ComposeBar
import com.galnetra.work.widget.ComposeExtraAction
import com.alibaba.android.sourcingbase.SourcingBase
import java.util.HashMap
import java.util.Locale
import kotlin.jvm.JvmStatic
import unnamed.AgentSelector
import unnamed.AgentTypeSupport
import unnamed.ComposeExtraBarState
import unnamed.ComposeExtraItem
import unnamed.ExposureTracker
import unnamed.HomeAgentEntry
import unnamed.OnboardingCategory
import unnamed.OnboardingEntryTracker
import unnamed.OnboardingOption
import unnamed.PromotionTopRight
import unnamed.SceneResult
import unnamed.UserSession

class AccioWorkFragment : ParentBaseFragment(), AccioWorkHomeController {

    // ── 顶栏 Header 按钮 ────────────────────────────────────────────────
    private lateinit var headerButtonContainer: View
    private lateinit var signInButton: Button
    private lateinit var creditButtonContainer: View
    private lateinit var creditText: TextView
    private lateinit var freeUserButtonContainer: View
    private lateinit var freeUserUpgradeText: TextView
    private lateinit var freeUserUpgradeIcon: ImageView
    // ── 空状态 Hero ─────────────────────────────────────────────────────
    private lateinit var agentCarousel: WorkAgentCarouselView
    private lateinit var onboardingQueryContainer: LinearLayout
    // ── 输入栏 ──────────────────────────────────────────────────────────
    private lateinit var composeBar: ComposeBar
    // ── 数据 Source ──────────────────────────────────────────────────────
    private var onboardingCategories: List<OnboardingCategory> = emptyList()
    private var onboardingOptions: List<OnboardingOption> = emptyList()
    private val homeEntryAnalytics: OnboardingEntryTracker = OnboardingEntryTracker()
    private var homeAgentEntry: HomeAgentEntry? = null
    private var homeAgentEntryView: View? = null
    private var selectedAgent: AgentVO? = null
    private var previewHomeAgent: AgentVO? = null
    private var conversationOptionShadow: View? = null
    private var promotionTopRight: PromotionTopRight? = null
    /** 上一次写入 header 的按钮 state，用于识别真正的状态切换以触发曝光 */
    private var lastHeaderButtonState: HomeGuideState? = null

    private fun renderHeaderButton(state: HomeGuideState) {
        // Renders arriving before the views are bound are dropped.
        if (!this::headerButtonContainer.isInitialized) return
        // Capture the previous state before overwriting it, for the exposure check below.
        val previous = lastHeaderButtonState
        lastHeaderButtonState = state
        // This hides only the Credits and UpgradeGuide buttons. The sign-in button for Unavailable
        // is unaffected.
        val hideSubscriptionEntry = shouldHidePersonalSubscriptionEntry()
                && (state is HomeGuideState.Credits || state is HomeGuideState.UpgradeGuide)

        headerButtonContainer.visibility = if (state !is HomeGuideState.Hidden && !hideSubscriptionEntry) {
            android.view.View.VISIBLE
        } else {
            android.view.View.GONE
        }

        signInButton.visibility = if (state is HomeGuideState.Unavailable) android.view.View.VISIBLE else android.view.View.GONE
        creditButtonContainer.visibility = if (state is HomeGuideState.Credits && !hideSubscriptionEntry) {
            android.view.View.VISIBLE
        } else {
            android.view.View.GONE
        }
        freeUserButtonContainer.visibility = if (state is HomeGuideState.UpgradeGuide && !hideSubscriptionEntry) {
            android.view.View.VISIBLE
        } else {
            android.view.View.GONE
        }

        when (state) {
            is HomeGuideState.Credits -> {
                // Locale.US fixes the grouping regardless of device locale, so 12345 becomes
                // "12,345".
                creditText.text = String.format(Locale.US, "%,d", state.credits)
            }
            is HomeGuideState.UpgradeGuide -> {
                val promotion = promotionTopRight
                // Promotion copy overrides the guide text, and the upgrade icon shows only without
                // a promotion.
                freeUserUpgradeText.text = promotion?.upgradeText ?: state.guideText
                freeUserUpgradeIcon.visibility = if (promotion == null) {
                    android.view.View.VISIBLE
                } else {
                    android.view.View.GONE
                }
                // Exposure fires only when the state differs from the last rendered one and the
                // entry is not hidden, so repeated renders of the same upgrade guide log once.
                if (!hideSubscriptionEntry && previous != state) {
                    val properties = HashMap<String, String>().apply {
                        if (promotion != null) {
                            // A null campaignId is sent as an empty string, and "promo" is set
                            // only when a promotion exists.
                            put("campaignId", promotion.campaignId ?: "")
                            put("promo", "1")
                        }
                    }
                    ExposureTracker.trackExposure(
                        ":::accio_page.upgrade_exp",
                        properties,
                    )
                }
            }
            HomeGuideState.Hidden, HomeGuideState.Unavailable -> Unit
        }
    }

    private fun renderHomeAgentCarousel() {
        if (view == null || !this::agentCarousel.isInitialized) return

        val loggedIn = isLoggedIn()
        val defaultSpace = AccioWorkRuntime.sessionStateFlow.value.isDefaultSpace

        val presentation = homeAgentPresentation()
        val agents = AgentPriorityStore.orderAgents(presentation.agentList)
        // 预览代理只有仍在列表中才保留
        if (currentLocalHomePreview() == null) {
            previewHomeAgent = previewHomeAgent?.let { preview -> agents.firstOrNull { agent -> agent.id == preview.id } }
        }
        val userId = UserSession.getInstance().userId.orEmpty()
        agentCarousel.bind(
            agents,
            presentation.selectedAgent?.id,
            viewModel.getHomeSessionKey() ?: "$userId|pending",
            !loggedIn || defaultSpace || selectedAgent == null || presentation.isSelectedLocal,
        )
        view?.findViewById<View>(R.id.accio_work_agent_card_switch_container)?.visibility =
            if (presentation.agentList.size <= 1) android.view.View.GONE else android.view.View.VISIBLE
        // Posted so the diagnostics run after the carousel has been laid out.
        view?.post {
            bindHomeSpaceDiagnostics()
        }
    }

    private fun renderHomeAgentEntry() {
        if (!this::onboardingQueryContainer.isInitialized) return
        val snapshot = viewModel.promotionSnapshotState.value
            ?.takeIf { isLoggedIn() && it.readContext == viewModel.draftContextKey }
        val entry = AgentSelector.resolveEntry(
            snapshot?.readConfig?.entries.orEmpty(),
            selectedAgent,
            viewModel.agentsFlow.value,
        )
        // Skip the rebuild when the resolved entry is unchanged and it is either absent or its
        // view is still attached to this container. A detached view with the same entry still gets
        // re-created and re-added.
        if (entry == homeAgentEntry && (entry == null || homeAgentEntryView?.parent === onboardingQueryContainer)) return

        homeAgentEntryView?.let { current ->
            (current.parent as? ViewGroup)?.removeView(current)
        }
        homeAgentEntry = entry
        homeAgentEntryView = entry?.let { model ->
            if (onboardingCategories.isEmpty() && onboardingOptions.isEmpty()) {
                onboardingQueryContainer.removeAllViews()
            }
            createEntryView(requireContext(), model).let { card ->
                wrapOnboardingPill(
                    view = card,
                    itemHeightPx = onboardingCategoryBubbleHeightPx(),
                    leftMarginPx = if (onboardingQueryContainer.childCount > 0) {
                        // The gap is reduced by the shadow blur on both sides, so the visible
                        // spacing equals the bubble gap. For example, gap 12px and blur 3px give a
                        // 6px margin.
                        onboardingCategoryBubbleGapPx() - onboardingPillShadowBlurPx() * 2
                    } else {
                        0
                    },
                    bottomMarginPx = -onboardingPillShadowBottomPadPx(),
                ).also { wrapper -> wrapper.contentDescription = model.contentLabel }.apply {
                    setOnClickListener {
                        homeEntryAnalytics.bindEntry(
                            entry = model,
                            scene = SceneResult.sceneOf(SourcingBase.getInstance().getRuntimeContext().isAccioCnApp()),
                            linkType = viewModel.linkTypeFlow.value.name,
                            draftContextKey = viewModel.draftContextKey.orEmpty(),
                            selectedAgentId = selectedAgent?.id.orEmpty(),
                        )
                        homeEntryAnalytics.onEntryClicked(this)
                        // Re-read the snapshot at click time. A logged-out session or a snapshot
                        // for another draft context makes the click a no-op.
                        val latest = viewModel.promotionSnapshotState.value
                            ?.takeIf { isLoggedIn() && it.readContext == viewModel.draftContextKey }
                            ?: return@setOnClickListener
                        val resolvedEntry = AgentSelector.resolveEntry(
                            latest.readConfig.entries,
                            selectedAgent,
                            viewModel.agentsFlow.value,
                        )
                        // If the entry resolved now differs from the one this card was built for,
                        // the card is stale and the click does nothing.
                        if (resolvedEntry != model) return@setOnClickListener
                        val target = AgentSelector.findAgentByKey(model.agentKey, viewModel.agentsFlow.value)
                        if (target != null) {
                            applySelectedHomeAgent(target, viewModel.linkTypeFlow.value)
                        }
                    }
                    // Inserted at index 0 so the entry leads the row.
                    onboardingQueryContainer.addView(this, 0)
                }
            }
        }
    }

    private fun renderConversationOptionEntry(
        catalog: AccioWorkConversationOptionsCatalog,
        selectedOption: AccioWorkConversationOption?,
    ) {
        if (deferCarouselRenderIfNeeded()) return
        val shadow = conversationOptionShadow ?: return
        val title = conversationOptionTitle(catalog, selectedOption)
            .takeIf { AgentTypeSupport.supportsConversationOptions(displayedHomeAgent().agentType) }
        val nextVisibility = if (title == null) android.view.View.INVISIBLE else android.view.View.VISIBLE
        // A transition starts only when visibility actually changes. INVISIBLE keeps the badge's
        // layout space.
        shadow.visibility = nextVisibility.also {
            if (shadow.visibility != it) beginHomeContentTransition()
        }

        if (title != null) bindConversationOptionBadge(
            shadow,
            title = title,
            logoOptionId = selectedOption?.id,
        )
    }

    private fun renderLinkType(
        linkType: RcLinkType,
        bypassSandbox: Boolean = viewModel.bypassSandboxFlow.value,
    ) {
        if (view == null) return
        // The environment guide refreshes even when the compose bar is not ready or the link type
        // is outdated.
        view?.post {
            updateEnvironmentGuide()
        }
        // Ignore calls for a link type that is no longer current.
        if (!this::composeBar.isInitialized || linkType != viewModel.linkTypeFlow.value) return
        val readiness = viewModel.linkReadiness(linkType)
        val loggedIn = isLoggedIn()
        bindHeaderEnvironment(readiness)
        // 权限模式入口只在已登录、非 VPS 且环境就绪时展示
        val permissionItem = if (!loggedIn || linkType == RcLinkType.VPS || readiness.phase != LinkReadinessPhase.READY) {
            null
        } else {
            ComposeExtraItem(
                ComposeExtraAction.PERMISSION_MODE,
                getString(
                    if (bypassSandbox) R.string.work_full_access_short
                    else R.string.work_default_permission_short
                ),
                if (bypassSandbox) R.drawable.ic_work_permission_full
                else R.drawable.ic_work_permission_default,
                ContextCompat.getColor(requireContext(), R.color.accio_on_secondary),
                enabled = true,
            )
        }
        composeBar.setExtraBarState(ComposeExtraBarState(true, null, null, permissionItem))
    }

    companion object {
        @JvmStatic
        fun prepare() {
        }

        fun newInstance(): AccioWorkFragment = AccioWorkFragment()
    }
}
