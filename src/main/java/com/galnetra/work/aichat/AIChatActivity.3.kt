package com.galnetra.work.aichat

import android.alibaba.support.base.activity.ParentBaseActivity
import android.nirvana.core.bus.route.annotation.RouteScheme
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.markdown.items.text.MarkdownTextView
import com.galnetra.work.aichat.components.tools.askuser.AskUserFloatPanel
import com.galnetra.work.aichat.view.ChatRecyclerView
import com.galnetra.work.aichat.view.ChatScrollToBottomView
import com.galnetra.work.sidebar.SidebarHost
import com.galnetra.work.sidebar.SidebarSettingsLauncher
import com.galnetra.work.widget.ComposeBar
import unnamed.LinkReadinessState
import unnamed.MarkdownTextItem
import unnamed.ThemeUtils

@RouteScheme(scheme_host = ["aiChat", "accioworkchat"])
class AIChatActivity : ParentBaseActivity(), SidebarHost, SidebarSettingsLauncher {

    internal lateinit var composeBar: ComposeBar
    internal var latestLinkReadiness: LinkReadinessState? = null

    private lateinit var rvMessages: ChatRecyclerView
    private lateinit var btnScrollToBottom: ChatScrollToBottomView
    private lateinit var askUserFloatPanel: AskUserFloatPanel
    private var askUserPanelRequestId: String? = null
    private var pageDiagnostics: ChatPageDiagnostics? = null
    private var playbackScrollPending = false
    private var playbackResumed = false
    private var scrollGeneration = 0

    companion object {

    }

    private fun initPluginState() {
        viewModel.initPluginState()
    }
    private fun handleShareSession() {
        viewModel.requestShareLink { result ->
            result.onSuccess(::presentSystemShare)
            if (result.isFailure) {
                showShareFailedToast()
            }
        }
    }

    // True when a visible text view has a selection whose text no longer matches its item's rendered text.
    private fun hasDeferredTextSelection(): Boolean {
        for (index in 0 until rvMessages.childCount) {
            val markdownTextView = rvMessages.getChildAt(index) as? MarkdownTextView ?: continue
            if (!markdownTextView.hasSelection()) continue
            val position = rvMessages.getChildAdapterPosition(markdownTextView)
            val markdownItem = chatRoundsAdapter.getChatItem(position) as? MarkdownTextItem
                ?: continue
            // Compared as plain strings, so a span-only difference does not count as a mismatch.
            if (markdownTextView.text.toString() != markdownItem.getRenderText2().toString()) {
                return true
            }
        }
        return false
    }

    private fun hideAskUserPanel() {
        val hadAskUserRound = askUserPanelRequestId != null
        askUserPanelRequestId = null
        // The generation moves only when an ask-user round was actually showing, so values
        // captured earlier no longer match.
        if (hadAskUserRound) {
            scrollGeneration++
        }
        askUserFloatPanel.stopCountdown()
        askUserFloatPanel.visibility = View.GONE
        composeBar.visibility = View.VISIBLE
        updateTaskBannerVisibility()
        latestLinkReadiness?.let { renderLinkReadiness(it) }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        rvMessages.setClipToPadding(true)
        // Bottom padding goes back to zero with clipping on, so messages stop drawing under the
        // bar area.
        rvMessages.setPadding(rvMessages.paddingLeft, rvMessages.paddingTop, rvMessages.paddingRight, 0)

        val btnParams = btnScrollToBottom.layoutParams as? FrameLayout.LayoutParams
        // Only FrameLayout params carry this margin; other params leave the button where it is.
        if (btnParams != null) {
            // Six dp in pixels, truncated by toInt: at density 2.75 this is 16.5, giving 16 px.
            val defaultDp = 6 * resources.displayMetrics.density
            btnParams.bottomMargin = defaultDp.toInt()
            // Reassigning the params makes the view pick up the new margin.
            btnScrollToBottom.layoutParams = btnParams
        }
    }

    private fun onHistoryRenderPreDraw(): Boolean {
        val outboundRoundSpaceChanged = updateOutboundRoundSpace()
        pageDiagnostics?.recordCancelledPreDraw(outboundRoundSpaceChanged)
        // A changed outbound round space cancels this pass (false) so nothing is drawn with stale
        // spacing; bottom state, render reports and reply presentation wait for a later pre-draw.
        if (outboundRoundSpaceChanged) {
            return false
        }

        updateBottomState()
        reportVisibleHistoryRenderComplete()
        if (playbackScrollPending) {
            // Cleared before the resumed check, so a pending playback scroll is consumed once even
            // when playback is not resumed and no follow is scheduled.
            playbackScrollPending = false
            if (playbackResumed) {
                scheduleStreamingFollow()
            }
        }
        reportRenderCompleteOnPreDraw()
        updateReplyPresentation(fromPreDraw = true)
        return true
    }

    private fun initAlibabaAuthState() {
        alibabaAuthCoordinator.initialize()
    }

    private fun initChatBackground() {
        val rootView = findViewById<View>(R.id.ll_root)
        val activityContainer = findViewById<View>(android.R.id.content)

        // Root and content container get the same fill, so no other color shows between them.
        if (ThemeUtils.isDarkMode()) {
            val color = ContextCompat.getColor(this, R.color.accio_surface_1)
            rootView.setBackgroundColor(color)
            activityContainer.setBackgroundColor(color)
        } else {
            rootView.background = createChatBackgroundDrawable()
            activityContainer.background = createChatBackgroundDrawable()
        }
    }
}
