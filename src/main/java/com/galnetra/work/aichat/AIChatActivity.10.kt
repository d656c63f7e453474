package com.galnetra.work.aichat

import android.alibaba.support.base.activity.ParentBaseActivity
import android.graphics.Rect
import android.nirvana.core.bus.route.annotation.RouteScheme
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.sliding.CustomDrawerLayout
import com.galnetra.work.aichat.components.tools.askuser.AskUserFloatPanel
import com.galnetra.work.aichat.route.AIChatRoute
import com.galnetra.work.aichat.view.ChatRecyclerView
import com.galnetra.work.aichat.view.ChatScrollToBottomView
import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sidebar.SidebarHost
import com.galnetra.work.sidebar.SidebarSettingsLauncher
import com.alibaba.intl.android.material.bar.ImmersionBar
import unnamed.PageTransitionHelper
import unnamed.SidebarManager
import unnamed.ThemeUtils
import unnamed.ViewVisibility

@RouteScheme(scheme_host = ["aiChat", "accioworkchat"])
class AIChatActivity : ParentBaseActivity(), SidebarHost, SidebarSettingsLauncher {

    private lateinit var rvMessages: ChatRecyclerView
    private lateinit var askUserFloatPanel: AskUserFloatPanel
    private lateinit var btnScrollToBottom: ChatScrollToBottomView
    private val keyboardStateResolver = ImeInsetTracker()
    private var scrollGeneration = 0
    private var historyViewportPositioning = false
    private lateinit var roundTopScroll: PageTransitionHelper
    private val scrollPolicy = ChatScrollState()
    private var appliedKeyboardVisible = false
    private var navigationBarHeight = 0

    private var playbackResumed = false
    private var playbackFrameScheduled = false
    private val playbackFrame = PlaybackFrame(this)
    private var streamingFollowScheduled = false
    private val streamingFollowFrame = StreamingFollowFrame(this)


    /**
     * Reports a render-complete event for each round whose child is visible, skipping the pass
     * while adapter updates are pending because the child positions would be stale.
     */
    private fun reportVisibleHistoryRenderComplete() {
        if (rvMessages.hasPendingAdapterUpdates() || !ViewVisibility.isListActive(
                rvMessages,
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
                historyViewportPositioning
            )
        ) return
        for (index in 0 until rvMessages.childCount) {
            val child = rvMessages.getChildAt(index)
            if (!ViewVisibility.isChildVisible(rvMessages, child)) continue
            val position = rvMessages.getChildAdapterPosition(child)
            // Children being removed or animated out have no adapter position.
            if (position == RecyclerView.NO_POSITION) continue
            val item = chatRoundsAdapter.getChatItem(position) ?: continue
            val roundKey = chatRoundsAdapter.getRoundItemPosition(position)?.roundKey ?: continue
            val payload = viewModel.createRoundPayload(roundKey, item) ?: continue
            RemoteEventReporter.reportHistoryRenderComplete(
                viewModel.linkType,
                payload.peekConversationId(),
                messageCount = payload.peekMessageCount(),
                messageId = payload.peekMessageId(),
                requestId = payload.peekRequestId(),
                requestIdMissing = payload.peekRequestIdMissing(),
                endReason = payload.peekEndReason()
            )
        }
    }

    internal fun resolveDeviceSubtitle(route: AIChatRoute): String {
        return when (route.linkType) {
            RcLinkType.VPS -> getString(com.galnetra.android.app.R.string.work_sidebar_tab_cloud)
            // The first value that is neither blank nor a placeholder wins, with the view model's
            // device id ahead of the route's name. If neither qualifies, the subtitle is empty.
            RcLinkType.PC -> listOf(viewModel.deviceId, route.deviceName.orEmpty())
                .firstOrNull { !it.isBlank() && !isPlaceholderDeviceName(it) }
                .orEmpty()
        }
    }

    private fun restoreListInsetAfterPaymentBubble() {
        val container = findViewById<ViewGroup>(com.galnetra.android.app.R.id.fl_chat_list_container) ?: return
        // Sampled before the margin is reset, so the follow decision reflects the list as it was
        // while the bubble was shown.
        val shouldFollow = scrollPolicy.shouldFollow()
        val params = container.layoutParams as? ViewGroup.MarginLayoutParams
        if (params != null && params.bottomMargin != 0) {
            params.bottomMargin = 0
            container.layoutParams = params
        }
        if (shouldFollow) rvMessages.post { executeScrollDecision(ScrollDecision.scrollToBottom) }
    }

    private fun schedulePlaybackFrame() {
        // Runs on every call, even when no frame ends up being posted.
        updateReplyPresentation()
        if (!playbackResumed || playbackFrameScheduled || !viewModel.isPlaying()) return
        // The message list may not be bound yet
        if (!::rvMessages.isInitialized) return
        // Keeps at most one playback frame pending until that frame clears the flag.
        playbackFrameScheduled = true
        rvMessages.postOnAnimation(playbackFrame)
    }

    private fun scheduleStreamingFollow() {
        // Streaming follow stays off while history positioning runs, so the two never scroll
        // against each other.
        if (!playbackResumed || !scrollPolicy.shouldAutoScroll() ||
            historyViewportPositioning || streamingFollowScheduled
        ) return
        streamingFollowScheduled = true
        rvMessages.postOnAnimation(streamingFollowFrame)
    }



    private fun scrollRoundToTop(roundId: String) {
        roundTopScroll.scheduleScroll { chatRoundsAdapter.getRoundPosition(roundId) }
    }

    private fun scrollToBottom() {
        roundTopScroll.prepareScroll()
        stopStreamingFollow()
        // If scrollGeneration changes before the post runs, this request is dropped. An active
        // round also cancels it.
        val generation = scrollGeneration
        historyViewportPositioning = true
        btnScrollToBottom.setShown(visible = false, animate = false)
        rvMessages.post {
            if (generation != scrollGeneration || scrollPolicy.isRoundActive()) return@post
            if (chatRoundsAdapter.itemCount > 0) {
                scrollToListEnd()
            } else {
                rvMessages.visibility = View.VISIBLE
                finishHistoryViewportPositioning()
            }
        }
    }

    private fun scrollToListEnd() {
        rvMessages.stopScroll()
        val end = chatRoundsAdapter.getRoundsEndPosition()
        // A negative end means there are no rounds, so the list is shown where it is.
        if (end < 0) {
            rvMessages.visibility = View.VISIBLE
            finishHistoryViewportPositioning()
            updateBottomState()
            return
        }

        (rvMessages.layoutManager as? LinearLayoutManager)?.scrollToPosition(end)
        val generation = scrollGeneration
        // Waits for the pre-draw and then the next animation frame, so the correction passes
        // measure the laid-out rows after the jump.
        rvMessages.doOnPreDraw { list ->
            list.postOnAnimation {
                scrollToListEndPass(0, generation)
            }
        }
    }

    internal fun scrollToListEndPass(pass: Int, generation: Int) {
        // A stale generation or an active round stops the loop without revealing the list.
        if (generation != scrollGeneration || scrollPolicy.isRoundActive()) return
        val remaining = remainingScrollToEnd()
        // Row heights can settle after each pass, so the remaining gap is measured again. The loop
        // stops after HISTORY_BOTTOM_CORRECTION_PASSES and then reveals the list anyway.
        if (remaining > 0 && pass < HISTORY_BOTTOM_CORRECTION_PASSES) {
            rvMessages.scrollBy(0, remaining)
            rvMessages.postOnAnimation { scrollToListEndPass(pass + 1, generation) }
            return
        }
        rvMessages.visibility = View.VISIBLE
        finishHistoryViewportPositioning()
        updateBottomState()
    }


    private fun setupAskUserPanel() {
        askUserFloatPanel.setOnDismiss { hideAskUserPanel() }
        askUserFloatPanel.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
            if (askUserFloatPanel.visibility != View.VISIBLE) return@addOnLayoutChangeListener

            val panelHeight = bottom - top
            if (panelHeight <= 0) return@addOnLayoutChangeListener
            val previousPanelHeight = oldBottom - oldTop
            // Bottom padding equal to the panel height keeps the last message above the panel. The
            // equality checks avoid new layout passes from inside this layout listener.
            if (rvMessages.paddingBottom != panelHeight) {
                rvMessages.setPadding(
                    rvMessages.paddingLeft,
                    rvMessages.paddingTop,
                    rvMessages.paddingRight,
                    panelHeight
                )
            }

            (btnScrollToBottom.layoutParams as? FrameLayout.LayoutParams)?.let { params ->
                val bottomMargin = panelHeight + (6 * resources.displayMetrics.density).toInt()
                if (params.bottomMargin != bottomMargin) {
                    params.bottomMargin = bottomMargin
                    btnScrollToBottom.layoutParams = params
                }
            }

            // Only a growing panel pulls the list down, and only when auto-scroll is allowed.
            if (panelHeight > previousPanelHeight) {
                rvMessages.post { if (scrollPolicy.shouldAutoScroll()) executeScrollDecision(ScrollDecision.scrollToBottom) }
            }
        }
    }


    private fun setupChatSidebar() {
        val drawerLayout = findViewById<CustomDrawerLayout>(
            com.galnetra.android.app.R.id.chat_sidebar_drawer
        )
        drawerLayout.setTag("accio_sidebar_drawer_layout")
        drawerLayout.setMainContentView(findViewById(com.galnetra.android.app.R.id.ll_root))
        drawerLayout.setSlideEnabled(true)
        val sidebar = SidebarManager.showSidebar(this, com.galnetra.android.app.R.id.chat_sidebar_container)
        // Starts disabled, so back leaves the screen until the sidebar begins to open.
        val callback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() = closeSidebar()
        }
        onBackPressedDispatcher.addCallback(this, callback)
        drawerLayout.addDrawerListener(object : CustomDrawerLayout.DrawerListener() {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                // The keyboard is hidden as soon as the drawer moves, and back is then routed to
                // closing the sidebar.
                if (slideOffset <= 0f) return
                currentFocus?.let { focus ->
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(focus.windowToken, 0)
                    focus.clearFocus()
                }
                callback.setEnabled(true)
            }

            override fun onDrawerOpened(drawerView: View) {
                if (sidebar?.view != null) sidebar.onSidebarOpened()
                callback.setEnabled(true)
            }

            override fun onDrawerClosed(drawerView: View) = callback.setEnabled(false)
        })
    }




    private fun setupKeyboardFallback(rootView: View) {
        val decorView = window.decorView
        decorView.viewTreeObserver.addOnGlobalLayoutListener {
            val visibleFrame = Rect()
            decorView.getWindowVisibleDisplayFrame(visibleFrame)
            val height = decorView.height
            // This is the height the window loses at the bottom. The threshold is 15% of the decor
            // height; for example, 2400px gives 360px.
            val covered = height - visibleFrame.bottom
            val state = keyboardStateResolver.onObscuredHeight(
                covered,
                (height * 0.15).toInt(),
                navigationBarHeight
            ) ?: return@addOnGlobalLayoutListener
            // Nothing is applied when both the visibility and the bottom padding already match.
            // This stops every global layout pass from reapplying the same state.
            if (state.isVisible == appliedKeyboardVisible &&
                rootView.paddingBottom == if (state.isVisible) state.readBottomInset() else composerRestingBottomInset()
            ) {
                return@addOnGlobalLayoutListener
            }
            applyKeyboardState(rootView, state, rootView.paddingTop)
        }
    }

    private fun setupNavActions() {
        findViewById<View?>(com.galnetra.android.app.R.id.btn_nav_new_task)?.setOnClickListener {
            openHome()
        }
        findViewById<View?>(com.galnetra.android.app.R.id.btn_nav_more)?.setOnClickListener {
            showNavMorePopup(it)
        }
    }

    private fun setupSystemBars() {
        ImmersionBar.with(this)
            .fitsSystemWindows(false)
            .statusBarColor(com.galnetra.android.app.R.color.accio_surface_1)
            .statusBarDarkFont(!ThemeUtils.isDarkMode())
            .navigationBarColor(android.R.color.transparent)
            .navigationBarDarkIcon(!ThemeUtils.isDarkMode())
            .init()
    }

    companion object {
        /**
         * Upper bound on the bottom-correction passes, so the loop ends even if the gap never
         * closes.
         */
        private const val HISTORY_BOTTOM_CORRECTION_PASSES = 12
    }
}
