package com.galnetra.work.aichat

import android.alibaba.support.base.activity.ParentBaseActivity
import android.graphics.Rect
import android.nirvana.core.bus.route.annotation.RouteScheme
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galnetra.work.aichat.components.tools.askuser.AskUserFloatPanel
import com.galnetra.work.aichat.model.ChatPageState
import com.galnetra.work.aichat.view.ChatRecyclerView
import com.galnetra.work.link.LinkReadinessPhase
import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sidebar.SidebarHost
import com.galnetra.work.sidebar.SidebarSettingsLauncher
import com.galnetra.work.widget.ComposeBar
import unnamed.AlibabaAuthUiState
import unnamed.DplLogger
import unnamed.LinkReadinessState
import unnamed.RenderCompleteData
import unnamed.RevisionGate
import unnamed.TurnAnchorStore
import unnamed.WorkEventAssets

@RouteScheme(scheme_host = ["aiChat", "accioworkchat"])
class AIChatActivity : ParentBaseActivity(), SidebarHost, SidebarSettingsLauncher {
    private lateinit var composeBar: ComposeBar
    private lateinit var chatPageState: ChatPageState

    private lateinit var askUserFloatPanel: AskUserFloatPanel

    private lateinit var conversationOptionBadge: View

    private lateinit var conversationOptionLogoPlate: View

    private lateinit var conversationOptionLogo: ImageView

    private lateinit var conversationOptionLabel: TextView

    private val renderUpdateGate = RevisionGate()

    private var latestVpsSandboxStatus: VpsSandboxStatus? = null

    private var pageDiagnostics: ChatPageDiagnostics? = null

    private var playbackResumed: Boolean = false

    private lateinit var alibabaAuthTopBanner: View

    private lateinit var rvMessages: ChatRecyclerView

    private lateinit var swipeRefresh: SwipeRefreshLayout

    private lateinit var initialLoadingContainer: View

    private lateinit var llChatPageState: View

    private lateinit var tvChatPageState: TextView

    private lateinit var btnChatPageRetry: View

    private lateinit var linkStatus: View

    private lateinit var linkStatusProgress: View

    private lateinit var linkStatusWarning: View

    private lateinit var linkStatusText: TextView

    private lateinit var linkStatusRetry: TextView

    private lateinit var routeLinkType: RcLinkType

    // Distance the list still has to scroll before the bottom of the last round is fully visible.
    private fun remainingScrollToEnd(): Int {
        val linearLayoutManager =
            rvMessages.layoutManager as? LinearLayoutManager ?: return 0
        val lastRoundView =
            linearLayoutManager.findViewByPosition(chatRoundsAdapter.lastRoundPosition()) ?: return 0
        val bounds = Rect().also {
            linearLayoutManager.getDecoratedBoundsWithMargins(lastRoundView, it)
        }
        val contentBottom = bounds.bottom
        val visibleBottom = rvMessages.height - rvMessages.paddingBottom
        // For example, bottom 2100, height 2000 and bottom padding 40 give 2100 - 1960 = 140; a
        // negative result means the end is already visible and becomes 0.
        val remain = contentBottom - visibleBottom
        return remain.coerceAtLeast(0)
    }

    private fun renderAlibabaAuthBanner(alibabaAuthUiState: AlibabaAuthUiState) {
        val shouldShow = alibabaAuthUiState.showBanner
        // The transition is logged only when visibility changes; the isInitialized check keeps
        // this read from throwing.
        val previousVisible =
            this::alibabaAuthTopBanner.isInitialized && alibabaAuthTopBanner.visibility == View.VISIBLE
        if (previousVisible != shouldShow) {
            DplLogger.logVerbose(
                LOG_TAG,
                "[AlibabaAuthBanner] visibility $previousVisible -> $shouldShow reason=${alibabaAuthUiState.reason} state=${alibabaAuthUiState.state} active=${alibabaAuthUiState.isActive}"
            )
        }
        alibabaAuthTopBanner.visibility = if (shouldShow) View.VISIBLE else View.GONE
        // The compose bar's own banner is always hidden; only the top banner shows auth state.
        composeBar.setAlibabaAuthBannerVisible(false)
        notificationGuideBar.refresh()
    }

    private fun renderChatPageState(state: ChatPageState) {
        // Captured before the overwrite so the diagnostics stage is recorded only on a real
        // change.
        val previousState = chatPageState

        chatPageState = state
        when (state) {
            ChatPageState.LOADING -> {
                llChatPageState.visibility = View.GONE
                // INVISIBLE rather than GONE keeps the list measured while it is hidden.
                rvMessages.visibility = View.INVISIBLE
                initialLoadingContainer.visibility = View.VISIBLE
                swipeRefresh.isEnabled = false
            }

            // CONTENT leaves swipeRefresh's enabled state as it was.
            ChatPageState.CONTENT -> {
                initialLoadingContainer.visibility = View.GONE
                llChatPageState.visibility = View.GONE
                rvMessages.visibility = View.VISIBLE
            }

            ChatPageState.EMPTY -> {
                initialLoadingContainer.visibility = View.GONE
                rvMessages.visibility = View.INVISIBLE
                tvChatPageState.setText(com.galnetra.android.app.R.string.work_empty_messages)
                btnChatPageRetry.visibility = View.GONE
                llChatPageState.visibility = View.VISIBLE
                swipeRefresh.isEnabled = false
            }

            ChatPageState.ERROR -> {
                initialLoadingContainer.visibility = View.GONE
                rvMessages.visibility = View.INVISIBLE
                tvChatPageState.setText(com.galnetra.android.app.R.string.work_load_failed)
                btnChatPageRetry.visibility = View.VISIBLE
                llChatPageState.visibility = View.VISIBLE
                swipeRefresh.isEnabled = false
            }
        }
        if (previousState != state) {
            pageDiagnostics?.recordStage(
                stage = "page_state",
                extra = mapOf("pageState" to state.name),
            )
        }
    }

    private fun renderConversationOptionBadge(badge: AIChatViewModel.ChatUiState?) {
        // A null badge hides the whole badge.
        if (badge == null) {
            conversationOptionBadge.visibility = View.GONE
            return
        }

        val retiredSuffix =
            if (badge.isRetiredValue) {
                getString(com.galnetra.android.app.R.string.work_conversation_option_retired_suffix)
            } else {
                ""
            }
        val label = "${badge.displayNameOrId}$retiredSuffix"
        conversationOptionBadge.visibility = View.VISIBLE
        conversationOptionLabel.text = label
        conversationOptionBadge.contentDescription = label

        val iconRes = WorkEventAssets.getEventIconRes(badge.optionIdValue)
        // With no icon the label still shows; only the logo plate is hidden.
        if (iconRes == null) {
            conversationOptionLogoPlate.visibility = View.GONE
            return
        }

        conversationOptionLogoPlate.visibility = View.VISIBLE
        val density = resources.displayMetrics.density
        // The span and sizes are dp converted to pixels. At density 3, a span of 40 gives 120 by
        // 48 px, and a 12 px inset per side makes the plate 144 by 72.
        val logoWidth =
            (WorkEventAssets.getEventSpan(badge.optionIdValue) * density).toInt()
        val logoHeight = (16 * density).toInt()
        val plateInset = (4 * density).toInt()
        conversationOptionLogo.layoutParams = conversationOptionLogo.layoutParams.apply {
            width = logoWidth
            height = logoHeight
        }
        conversationOptionLogoPlate.layoutParams = conversationOptionLogoPlate.layoutParams.apply {
            width = logoWidth + plateInset * 2
            height = logoHeight + plateInset * 2
        }
        conversationOptionLogo.setImageResource(iconRes)
    }

    private fun renderLinkReadiness(state: LinkReadinessState) {
        // The status row is only for VPS links and stays hidden while the ask-user panel covers
        // it.
        if (routeLinkType != RcLinkType.VPS || askUserFloatPanel.visibility == View.VISIBLE) {
            linkStatus.visibility = View.GONE
            return
        }
        when (state.linkPhase) {
            LinkReadinessPhase.IDLE,
            LinkReadinessPhase.CONNECTING,
            LinkReadinessPhase.READY,
            -> {
                // While connecting, the row is hidden once the sandbox reports ACTIVE.
                if (latestVpsSandboxStatus == VpsSandboxStatus.ACTIVE) {
                    linkStatus.visibility = View.GONE
                    return
                }
                linkStatus.visibility = View.VISIBLE
                linkStatusProgress.visibility = View.VISIBLE
                linkStatusWarning.visibility = View.GONE
                linkStatusText.text = getString(
                    if (state.isEverBeenReady) {
                        com.galnetra.android.app.R.string.work_reconnecting_to_cloud
                    } else {
                        com.galnetra.android.app.R.string.work_connecting_to_cloud
                    }
                )
                linkStatusRetry.visibility = View.GONE
                linkStatus.isClickable = false
            }
            LinkReadinessPhase.LOST -> {
                linkStatus.visibility = View.VISIBLE
                linkStatusProgress.visibility = View.GONE
                linkStatusWarning.visibility = View.VISIBLE
                linkStatusText.text = getString(com.galnetra.android.app.R.string.work_cloud_connection_lost)
                linkStatusRetry.visibility = View.VISIBLE
                // Only the LOST state makes the row clickable, together with the visible retry
                // label.
                linkStatus.isClickable = true
            }
        }
    }

    private fun reportRenderComplete(renderCompleteData: RenderCompleteData) {
        // One end time is shared by both durations so they measure to the same instant.
        val endMs = System.currentTimeMillis()
        val anchors = TurnAnchorStore.Anchors.getAnchors(renderCompleteData.peekRequestId())

        fun seconds(
            nowMs: Long,
            startMs: Long?,
        ): Double? {
            // Null when the start anchor is missing or later than now. For example, now 5000 and
            // start 3500 give 1.5 seconds.
            return if (startMs == null || nowMs < startMs) null else ((nowMs - startMs) / 1000.0)
        }

        RemoteEventReporter.reportRenderComplete(
            linkType = viewModel.linkType,
            conversationId = renderCompleteData.peekConversationId(),
            eventCount = renderCompleteData.peekMessageCount(),
            lastEventId = renderCompleteData.peekMessageId(),
            requestId = renderCompleteData.peekRequestId(),
            requestIdMissing = renderCompleteData.peekRequestIdMissing(),
            renderTrigger = renderCompleteData.peekEndReason(),
            renderFromFinalizeSeconds = seconds(endMs, anchors?.finalizeAtValue),
            e2eSeconds = seconds(endMs, anchors?.wsSendAtValue),
        )
    }

    /**
     * Reports only once the list has drawn everything the view model has produced: playback
     * resumed, list shown, no pending layout or adapter updates, the render gate caught up to the
     * current generation, and no deferred text selection.
     */
    private fun reportRenderCompleteOnPreDraw() {
        if (!playbackResumed || !rvMessages.isShown ||
            rvMessages.isLayoutRequested || rvMessages.hasPendingAdapterUpdates() ||
            renderUpdateGate.lastRevision < viewModel.getGeneration() || hasDeferredTextSelection()
        ) {
            return
        }
        var renderComplete = viewModel.peekPlayback()
        // Drains queued entries from the head while each is a pending stream; the first entry that
        // is not stays queued for a later pre-draw.
        while (renderComplete != null && viewModel.isPendingStream(renderComplete)) {
            // If the queue empties between peek and poll, the loop stops instead of reporting
            // null.
            val completed = viewModel.pollPlayback() ?: break
            reportRenderComplete(completed)
            renderComplete = viewModel.peekPlayback()
        }
    }

    private companion object {
        private const val LOG_TAG = "AccioWork-AIChatActivity"
    }
}
