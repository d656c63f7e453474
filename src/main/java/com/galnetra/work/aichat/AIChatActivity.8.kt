package com.galnetra.work.aichat

import android.alibaba.support.base.activity.ParentBaseActivity
import android.content.Intent
import android.nirvana.core.bus.route.annotation.RouteScheme
import android.view.View
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.work.aichat.model.ChatRound
import com.galnetra.work.aichat.route.AIChatRoute
import com.galnetra.work.aichat.view.ChatRecyclerView
import com.galnetra.work.link.LinkReason
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.session.AccioWorkServices
import com.galnetra.work.sidebar.SidebarHost
import com.galnetra.work.sidebar.SidebarSettingsLauncher
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import unnamed.ConversationCache
import unnamed.ConversationRegistry
import unnamed.RevisionGate
import unnamed.SidebarManager
import unnamed.ToastHelper

/**
 * AI chat page.
 */
@RouteScheme(scheme_host = ["aiChat", "accioworkchat"])
class AIChatActivity : ParentBaseActivity(), SidebarHost, SidebarSettingsLauncher {

    companion object

    private lateinit var rvMessages: ChatRecyclerView
    private var appliedKeyboardVisible = false
    private var historyViewportPositioning = false
    private var keyboardLayoutGeneration = 0
    private var scrollGeneration = 0
    private var pageDiagnostics: ChatPageDiagnostics? = null
    private var pendingNotificationRoute: AIChatRoute? = null
    private val renderUpdateGate = RevisionGate()

    private lateinit var sidebarMenuDotView: View

    private fun performDeleteSession(conversationId: String, linkType: RcLinkType) {
        lifecycleScope.launch {
            // Any thrown error counts as a failed delete.
            val deleted = runCatching {
                AccioWorkRuntime.remoteControlManager(linkType).deleteConversation(conversationId).isSuccess
            }.getOrDefault(false)
            if (!deleted) {
                ToastHelper.showText(this@AIChatActivity, getString(R.string.work_delete_session_failed))
                return@launch
            }
            // A failure here is ignored so local cleanup and closing still happen.
            runCatching {
                AccioWorkServices.featureCoordinator.onSessionDeleted(linkType, conversationId)
            }
            ConversationCache.evict(conversationId)
            ConversationRegistry.forget(conversationId)
            finish()
        }
    }

    private fun postImeBottomAdjustment() {
        val expectedScrollGeneration = scrollGeneration
        val expectedKeyboardLayoutGeneration = keyboardLayoutGeneration
        // Only adjust when no newer scroll or keyboard layout happened in the meantime.
        rvMessages.post {
            // Snapshots taken before posting; if a scroll or keyboard layout bumped either
            // counter, or the keyboard is now hidden, this adjustment is stale and is dropped.
            if (expectedScrollGeneration != scrollGeneration ||
                expectedKeyboardLayoutGeneration != keyboardLayoutGeneration ||
                !appliedKeyboardVisible
            ) {
                return@post
            }
            syncComposerInsets()
            executeScrollDecision(ChatScrollDecision.scrollToBottom)
        }
    }

    private fun prepareNotificationConversation(route: AIChatRoute) {
        lifecycleScope.launch {
            try {
                val deviceGateway = AccioWorkServices.pcDeviceGateway
                val devices = deviceGateway.fetchPcDevice(source = "NOTIFICATION").resultWithoutFallback().getOrThrow()
                val device = devices.firstOrNull {
                    it.deviceId == route.deviceId && it.online && it.paired
                } ?: throw IllegalStateException(
                    getString(R.string.work_chat_device_disconnected_message)
                )
                // Write the device first, then read it back to confirm the selection.
                deviceGateway.selectPcDevice(device.deviceId, true)
                val selectedDevice = deviceGateway.getCurrentDevice()
                // Any mismatch throws here and is handled like a disconnected device: toast, then
                // finish.
                check(selectedDevice != null && selectedDevice.deviceId == device.deviceId)
                val result = AccioWorkServices.sessionGateway.ensureWsReady(
                    RcLinkType.PC,
                    LinkReason.HISTORY
                ).getOrThrow()
                val readyDeviceId =
                    result.readTargetDeviceId()
                // The ready target id is a string, so the device id is compared in string form.
                check(readyDeviceId == device.deviceId.toString())
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    applyTitleBar(route)
                    initializeConversation(route)
                } else {
                    // Not resumed yet, so the route is kept instead of touching the UI now.
                    pendingNotificationRoute = route
                }
            } catch (error: CancellationException) {
                // Cancellation must propagate rather than fall into the catch-all below, which
                // would toast and finish a page that is already being torn down.
                throw error
            } catch (error: Throwable) {
                pageDiagnostics?.reportException(error)
                ToastHelper.showText(this@AIChatActivity, getString(R.string.work_chat_device_disconnected_message))
                finish()
            }
        }
    }

    private fun prependRoundsKeepingViewport(
        rounds: List<ChatRound>,
        insertedItemCount: Int,
        fullRounds: List<ChatRound>? = null
    ) {
        val layoutManager = rvMessages.layoutManager as? LinearLayoutManager
        val firstVisibleBeforePrepend = layoutManager?.findFirstVisibleItemPosition() ?: RecyclerView.NO_POSITION
        val lastVisibleBeforePrepend = layoutManager?.findLastVisibleItemPosition() ?: RecyclerView.NO_POSITION
        // Anchor on the first visible position that belongs to a round; fall back to the first visible item.
        val anchorPosition = if (firstVisibleBeforePrepend != RecyclerView.NO_POSITION) {
            (firstVisibleBeforePrepend..lastVisibleBeforePrepend).firstOrNull { position ->
                chatRoundsAdapter.getRoundItemPosition(position) != null
            } ?: firstVisibleBeforePrepend
        } else {
            RecyclerView.NO_POSITION
        }
        // Pixel top of the anchor view, reapplied after the prepend so the visible content does
        // not jump; without a laid-out anchor view it falls back to the list's top padding.
        val viewportTopBeforePrepend = anchorPosition
            .takeIf { it != RecyclerView.NO_POSITION }
            ?.let { layoutManager?.findViewByPosition(it)?.top }
            ?: rvMessages.paddingTop
        val firstRoundVisibleBeforePrepend = if (anchorPosition != RecyclerView.NO_POSITION) {
            chatRoundsAdapter.getRoundItemPosition(anchorPosition)
        } else {
            null
        }
        if (layoutManager != null && anchorPosition != RecyclerView.NO_POSITION) {
            // Set only when a restore will actually be posted below, so the flag is never left on
            // without the posted restore clearing it.
            historyViewportPositioning = true
        }
        if (fullRounds != null) {
            val update = viewModel.buildHistoryUpdate(fullRounds)
            // Updates carry a revision; an older one than already rendered is skipped so history
            // can't overwrite newer content.
            renderUpdateGate.renderIfNewer(update.revision) {
                chatRoundsAdapter.updateRounds(update.rounds)
                true
            }
            schedulePlaybackFrame()
        } else {
            chatRoundsAdapter.addRounds(rounds)
        }
        if (layoutManager == null || anchorPosition == RecyclerView.NO_POSITION) return

        // Map the anchor to its new adapter position: the anchored round's new start plus the
        // item's offset inside that round. If that round can't be found, shift by the inserted
        // count, e.g. anchor 3 with 10 inserted items gives 13.
        val firstVisibleAfterPrepend = firstRoundVisibleBeforePrepend?.let { roundItem ->
            chatRoundsAdapter.findRoundStart(roundItem.roundKey)
                ?.plus(roundItem.position)
        } ?: (anchorPosition + insertedItemCount)
        // Posted so the scroll runs after the adapter change has been applied to the list.
        rvMessages.post {
            layoutManager.scrollToPositionWithOffset(firstVisibleAfterPrepend, viewportTopBeforePrepend)
            finishHistoryViewportPositioning()
            updateBottomState()
        }
    }

    private fun presentSystemShare(shareText: String) {
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, shareText)
        }
        startActivity(Intent.createChooser(sendIntent, null))
    }

    private fun reattachPendingRenderCompleteIfAny() {
        // Nothing is waiting on playback, so no pre-draw hook is needed.
        if (viewModel.peekPlayback() == null) return
        rvMessages.doOnPreDraw { notifyPendingRenderComplete() }
    }

    fun refreshSidebarMenuDot() {
        // The dot view may not exist yet when this is called.
        if (::sidebarMenuDotView.isInitialized) {
            sidebarMenuDotView.visibility = if (SidebarManager.hasUnread()) View.VISIBLE else View.GONE
        }
    }

    fun releaseThoughtProcessAnimatorWhenIdle(thoughtProcessAnimator: RecyclerView.ItemAnimator) {
        rvMessages.post {
            // Another animator has replaced this one; leave it alone.
            if (rvMessages.itemAnimator !== thoughtProcessAnimator) return@post
            val layoutInFlow = rvMessages.isComputingLayout || rvMessages.isLayoutRequested
            if (layoutInFlow) {
                // Do not detach it in the middle of layout or pre-layout.
                // Wait for the next frame before checking again.
                rvMessages.doOnPreDraw {
                    releaseThoughtProcessAnimatorWhenIdle(thoughtProcessAnimator)
                }
            } else if (!thoughtProcessAnimator.isRunning) {
                rvMessages.itemAnimator = null
            } else {
                // Keep waiting until the running animations finish.
                thoughtProcessAnimator.isRunning {
                    releaseThoughtProcessAnimatorWhenIdle(thoughtProcessAnimator)
                }
            }
        }
    }
}
