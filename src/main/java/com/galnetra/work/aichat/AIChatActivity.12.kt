package com.galnetra.work.aichat

import android.alibaba.support.base.activity.ParentBaseActivity
import android.animation.ValueAnimator
import android.graphics.Rect
import android.nirvana.core.bus.route.annotation.RouteScheme
import android.os.Build
import android.view.TouchDelegate
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import androidx.core.view.OneShotPreDrawListener
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.tools.askuser.AskUserFloatPanel
import com.galnetra.work.aichat.components.tools.task.TaskBannerView
import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.aichat.route.AIChatRoute
import com.galnetra.work.aichat.view.ChatRecyclerView
import com.galnetra.work.aichat.view.ChatScrollToBottomView
import com.galnetra.work.connectors.ConnectorBindingController
import com.galnetra.work.connectors.ConnectorScope
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.auth.ConnectorSelection
import com.galnetra.work.sidebar.SidebarHost
import com.galnetra.work.sidebar.SidebarSettingsLauncher
import com.galnetra.work.widget.ComposeAttachmentItem
import com.galnetra.work.widget.ComposeBar
import com.taobao.orange.OrangeConfig
import java.util.HashSet
import unnamed.Analytics
import com.galnetra.work.aichat.RenderUpdateGate
import unnamed.RoundTopScroll
import unnamed.UtTrackManager

/**
 * Accio Work 主 Activity：对话列表、Task 面板。
 *
 * this is the activity for ai chat
 *
 */
@RouteScheme(scheme_host = ["aiChat", "accioworkchat"])
class AIChatActivity : ParentBaseActivity(), SidebarHost, SidebarSettingsLauncher {

    private lateinit var composeBar: ComposeBar
    private lateinit var rvMessages: ChatRecyclerView
    private lateinit var btnScrollToBottom: ChatScrollToBottomView
    private lateinit var askUserFloatPanel: AskUserFloatPanel
    private lateinit var taskBanner: TaskBannerView
    private lateinit var taskBannerSlot: FrameLayout
    private lateinit var taskBannerTouchDelegateParent: View
    private lateinit var roundTopScroll: RoundTopScroll
    private var connectorBindingController: ConnectorBindingController? = null

    /** 打开会话时带入的路由参数 */
    private var chatRoute: AIChatRoute? = null

    private val pendingAttachments = mutableListOf<ComposeAttachmentItem>()
    private val exposedCardKeys = HashSet<String>()

    private val scrollPolicy = ChatScrollState()
    private var outboundViewportRoundId: String? = null

    private val renderUpdateGate = RenderUpdateGate()
    private var playbackResumed = false
    private var lastComposeGenerating: Boolean? = null

    private val taskObserver = Observer<List<Task>> { tasks ->
        applyTasks(tasks)
    }

    private fun applyDefaultComposerInsets() {
        // Default insets apply only when the compose bar is showing and the ask-user panel is not.
        if (askUserFloatPanel.visibility == View.VISIBLE || composeBar.visibility != View.VISIBLE) return
        if (rvMessages.paddingBottom != 0) {
            rvMessages.setPadding(rvMessages.paddingLeft, rvMessages.paddingTop, rvMessages.paddingRight, 0)
        }
        val params = btnScrollToBottom.layoutParams as? FrameLayout.LayoutParams
        if (params != null) {
            // 6dp in pixels, for example 18px at density 3.0.
            val bottomMargin = (6 * resources.displayMetrics.density).toInt()
            // Layout params are reassigned only on change, so no extra layout pass is requested.
            if (params.bottomMargin != bottomMargin) {
                params.bottomMargin = bottomMargin
                btnScrollToBottom.layoutParams = params
            }
        }
        updateBottomState()
    }

    private fun trackRenderCompleteOnStreamingEnd() {
        val summary = viewModel.buildConversationSummary() ?: return
        if (!viewModel.filterMessage(summary)) return
        // A one-shot pre-draw listener fires on the next frame after layout, then removes itself.
        OneShotPreDrawListener.add(rvMessages, PreDrawRenderCompleteRunnable(rvMessages, this))
    }

    private fun trackVisibleCards(rv: RecyclerView) {
        val lm = rv.layoutManager as? LinearLayoutManager ?: return
        val first = lm.findFirstVisibleItemPosition()
        val last = lm.findLastVisibleItemPosition()
        // Both positions are NO_POSITION while nothing is laid out. The range check also skips an
        // inverted pair.
        if (first == RecyclerView.NO_POSITION || first > last) return
        for (pos in first..last) {
            val holder = rv.findViewHolderForAdapterPosition(pos) ?: continue
            // Resolve the item from the adapter, falling back to the view's tag.
            val item = (chatRoundsAdapter.itemAt(pos)
                ?: holder.itemView.getTag(R.id.tag_chat_item)) as? ChatItem
                ?: continue
            Analytics.reportChatItemArtifacts(item)
            val cardType = item.cardType ?: continue
            val context = item.itemContext
            val key =
                "${context.conversationId}_${context.messageId}_${cardType}_${item.getExposureContentKey()}"
            // The key joins conversation, message, card type and content key. Each card is
            // reported once per activity instance. Artifacts above are still reported on every
            // pass.
            if (!exposedCardKeys.add(key)) continue
            val exposeProps = buildMap {
                put("cardType", cardType)
                put("conversationId", viewModel.getConversationId().orEmpty())
                put("requestId", item.itemContext.requestId)
                put("messageId", item.itemContext.messageId)
                val cardSource = item.cardSource
                if (cardSource != null) {
                    put("cardSource", cardSource)
                }
            }

            UtTrackManager.trackExposure(
                ":::accio_message.card_exp",
                exposeProps
            )
        }
    }

    private fun tryPrefetchOlderHistory() {
        if (viewModel.isLoading.value == false) return
        val lm = rvMessages.layoutManager as? LinearLayoutManager ?: return
        val firstVisible = lm.findFirstVisibleItemPosition()
        if (firstVisible == RecyclerView.NO_POSITION) return
        // Only prefetch when the first visible item is within the top six positions.
        if (firstVisible > 5) return

        // 关键：先声明 skipUpdate，再让 VM 异步变更 Timeline
        scrollPolicy.requestSkip()

        val started = viewModel.loadOlderHistory()
        if (!started) {
            // 如果实际没有开始加载，兜底清 skip
            scrollPolicy.onItemsLoaded(0)
        }
    }

    private fun typewriterEnabled(): Boolean {
        val am = getSystemService(ACCESSIBILITY_SERVICE) as? AccessibilityManager
        if (am?.isTouchExplorationEnabled == true) return false
        // areAnimatorsEnabled exists from API 26. Below that, only touch exploration and the
        // remote switch decide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !ValueAnimator.areAnimatorsEnabled()
        ) return false
        val switch = OrangeConfig.getInstance()
            .getConfig("accio_work_agent_config", "android_typewriter_enabled", "true")
        // Only the exact string "false" disables it. A missing key uses the default "true".
        if (switch == "false") return false
        return true
    }

    private fun updateAttachment(itemId: String, update: (ComposeAttachmentItem) -> ComposeAttachmentItem) {
        // An unknown id is ignored. The list keeps its order because the item is replaced in
        // place.
        val index = pendingAttachments.indexOfFirst { it.itemId == itemId }
        if (index < 0) return
        pendingAttachments[index] = update(pendingAttachments[index])
        composeBar.setAttachments(pendingAttachments)
    }

    private fun updateBottomState() {
        val messageEndVisible = isMessageEndVisible()
        scrollPolicy.setMessageEndVisible(messageEndVisible)
        // The button shows only when the message end is off screen and the list is not following
        // the bottom.
        if (!messageEndVisible && !scrollPolicy.isFollowingBottom()) {
            btnScrollToBottom.setShown(true)
            return
        }
        btnScrollToBottom.setShown(false, false)
    }

    private fun updateConnectorBindingContext() {
        val agent: AgentVO? = viewModel.agent.value ?: chatRoute?.agent
        val selection = if (viewModel.hasConnectorSelection()) {
            viewModel.getConnectorSelection()
        } else {
            ConnectorSelection(connectorIds = emptyList())
        }
        connectorBindingController?.bindContext(
            agent,
            viewModel.getEnabledConnectorIds(),
            "chat:${AccioWorkRuntime.getWorkspace()?.teamId}:${viewModel.getScopeId()}" +
                ":${viewModel.getConversationId()}:${agent?.id}",
            selection,
            viewModel.getScopeId(),
            if (!viewModel.getConversationId().startsWith("CID-")) {
                ConnectorScope.of(viewModel.getScopeId())
            } else {
                null
            },
            viewModel.hasConnectorSelection(),
            viewModel.getConversationId().startsWith("CID-")
        )
    }

    // 按视口剩余高度为发出的轮次预留底部空间，必要时把该轮滚到列表顶部。
    private fun updateOutboundRoundSpace(): Boolean {
        // Null means no outbound round is tracked, so no bottom space is reserved and no pinning
        // happens.
        val roundId = outboundViewportRoundId ?: return false
        val position = chatRoundsAdapter.findRoundPosition(roundId) ?: return false
        val lm = rvMessages.layoutManager as? LinearLayoutManager ?: return false
        val roundView = lm.findViewByPosition(position)
        val lastView = lm.findViewByPosition(chatRoundsAdapter.getLastPosition())
        val viewportHeight =
            (rvMessages.height - rvMessages.paddingTop - rvMessages.paddingBottom).coerceAtLeast(0)
        val roundRect = roundView?.let { view -> Rect().also { lm.getDecoratedBoundsWithMargins(view, it) } }
        val lastRect = lastView?.let { view -> Rect().also { lm.getDecoratedBoundsWithMargins(view, it) } }
        if (viewportHeight <= 0) return false
        // Reserved space is the viewport minus the span from the round's top to the last item's
        // bottom. With a 1000px viewport, round top 200 and last bottom 700, 500px is reserved. It
        // becomes 0 when only one of the two views is laid out.
        val space: Int? = when {
            roundRect != null && lastRect != null ->
                (viewportHeight - (lastRect.bottom - roundRect.top)).coerceAtLeast(0)
            // Neither view is laid out, so the earlier space is kept instead of being guessed.
            roundView == null && lastView == null -> null
            else -> 0
        }
        if (space != null) {
            chatRoundsAdapter.setOutboundSpace(space)
        }
        // Returns true only when this call scrolled the round to the top. A scroll already running
        // in roundTopScroll is not interrupted.
        if (scrollPolicy.isPinningOutboundRound() && !roundTopScroll.isScrolling() &&
            roundRect != null && roundRect.top != rvMessages.paddingTop
        ) {
            lm.scrollToPositionWithOffset(position, 0)
            return true
        }
        return false
    }

    private fun updateReplyPresentation(fromPreDraw: Boolean = false) {
        // This can run before the views are bound, so it returns early until both exist.
        if (!::composeBar.isInitialized || !::rvMessages.isInitialized) return
        // Render checks run only from pre-draw, after playback resumed and with the list on
        // screen.
        val shouldUpdate = if (fromPreDraw && playbackResumed && rvMessages.isShown) {
            val roundTracker = viewModel.getRoundTracker()
            roundTracker.shouldRender(
                renderUpdateGate.revision(), viewModel.isPlaying(),
                !rvMessages.isLayoutRequested
                        && !rvMessages.hasPendingAdapterUpdates()
                        && !rvMessages.isComputingLayout()
                        && !hasDeferredTextSelection(),
                viewModel.hasMessagesChanged()
                        && renderUpdateGate.revision() >= viewModel.getGeneration()
            )
        } else {
            false
        }
        val generating = viewModel.isResponding()
        if (::btnScrollToBottom.isInitialized) {
            btnScrollToBottom.setGenerating(generating)
        }
        // The first value is null, so the first call always pushes the streaming state to the
        // compose bar.
        if (lastComposeGenerating != generating) {
            lastComposeGenerating = generating
            composeBar.setStreaming(generating)
            handleNotificationGuideStreaming(generating)
        }
        if (shouldUpdate) showQuotaBubbleThenPaymentGuideIfNeeded()
    }

    private fun updateTaskBannerTouchDelegate() {
        if (!::taskBannerTouchDelegateParent.isInitialized || !::taskBanner.isInitialized) return
        // post 到消息队列后再计算
        taskBannerTouchDelegateParent.post {
            // The delegate is cleared when the slot is hidden or the banner has no size. Otherwise
            // a stale area would keep routing touches.
            if (taskBannerSlot.visibility != View.VISIBLE || taskBanner.width <= 0 || taskBanner.height <= 0) {
                taskBannerTouchDelegateParent.touchDelegate = null
                return@post
            }

            val parentLoc = IntArray(2)
            val bannerLoc = IntArray(2)

            taskBannerTouchDelegateParent.getLocationInWindow(parentLoc)
            taskBanner.getLocationInWindow(bannerLoc)

            // bannerRect 在 parent 坐标系下的左上/右下
            val left = bannerLoc[0] - parentLoc[0]
            val top = bannerLoc[1] - parentLoc[1]
            val right = left + taskBanner.width
            val bottom = top + taskBanner.height

            val bannerRectInParent = Rect(left, top, right, bottom)
            taskBannerTouchDelegateParent.touchDelegate = TouchDelegate(bannerRectInParent, taskBanner)
        }

    }

}
