package com.galnetra.work.aichat

import android.alibaba.support.base.activity.ParentBaseActivity
import android.annotation.SuppressLint
import android.content.Intent
import android.nirvana.core.bus.route.annotation.RouteScheme
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.tools.task.TaskBannerView
import com.galnetra.work.aichat.feedback.MessageFeedbackDialog
import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.aichat.view.ChatRecyclerView
import com.galnetra.work.connectors.ConnectorBindingController
import com.galnetra.work.sdk.aichat.model.UserFeedback
import com.galnetra.work.session.AccioWorkServices
import com.galnetra.work.sidebar.SidebarHost
import com.galnetra.work.sidebar.SidebarSettingsLauncher
import com.galnetra.work.widget.ComposeAttachController
import com.galnetra.work.widget.ComposeBar
import unnamed.AccioDPLToast
import unnamed.ArtifactTracker
import unnamed.ChatViewHolderManager
import unnamed.ConnectorAuthItem
import unnamed.MessageStore
import unnamed.SidebarManager
import unnamed.createChatViewHolderManager

@RouteScheme(scheme_host = ["aiChat", "accioworkchat"])
class AIChatActivity : ParentBaseActivity(), SidebarHost, SidebarSettingsLauncher {

    companion object

    private lateinit var rvMessages: ChatRecyclerView
    lateinit var composeBar: ComposeBar
    private lateinit var taskBanner: TaskBannerView
    private lateinit var taskBannerSlot: FrameLayout
    private var connectorBindingController: ConnectorBindingController? = null
    private var forwardingTaskBannerTouch: Boolean = false

    val viewModel: AIChatViewModel by lazy {
        ViewModelProvider(this).get(AIChatViewModel::class.java)
    }

    private val viewHolderManager: ChatViewHolderManager by lazy {
        createChatViewHolderManager(
            { url, item -> viewModel.openLink(url, item) },
            { text -> onFollowUpTapped(text) },
            { product -> viewModel.onProductTapped(product) },
            { supplier -> viewModel.onSupplierTapped(supplier) },
            { text -> viewModel.sendMessage(text) },
            { request -> contentSlotRouter.route(request) },
            { messageId, callback -> onMessageShareTapped(messageId, callback) },
            { item, clicked ->
                viewModel.submitFeedback(item, clicked) { success, feedback, trackingContext ->
                    // Only react while the same conversation is still in the foreground.
                    if (!isFinishing && !isDestroyed &&
                        item.conversationId == viewModel.getConversationId() &&
                        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                    ) {
                        if (!success) {
                            AccioDPLToast.showText(this, getString(R.string.work_message_feedback_save_failed))
                        } else {
                            val message = MessageStore.getMessages(item.conversationId)
                                .firstOrNull { it.id == item.messageId }
                            // Reacts only if the stored feedback still matches what was submitted.
                            // A newer tap that changed it in the meantime gets no toast or dialog.
                            if (message != null && message.userFeedback == feedback) {
                                // At most one feedback dialog is open at a time.
                                if (feedback == UserFeedback.DISLIKE && messageFeedbackDialog?.isShowing != true) {
                                    val dialog = MessageFeedbackDialog(this, lifecycleScope, trackingContext)
                                    dialog.setOnDismissListener {
                                        // Clears the field only for this dialog instance, so
                                        // dismissing an older dialog cannot drop the reference to
                                        // a newer one.
                                        if (messageFeedbackDialog === dialog) {
                                            messageFeedbackDialog = null
                                        }
                                    }
                                    dialog.show()
                                    messageFeedbackDialog = dialog
                                }
                                if (feedback == UserFeedback.LIKE) {
                                    AccioDPLToast.showText(this, getString(R.string.work_message_liked))
                                }
                            }
                        }
                    }
                }
            },
            { text, messageId -> onUserQueryCopyTapped(text, messageId) },
            { requestId -> onUserQueryRequestIdCopyTapped(requestId) },
            { userQuery -> onUserQueryRetryTapped(userQuery) },
            { ref ->
                ArtifactTracker.trackArtifactClick(viewModel.getConversationId(), ref, "card")
                viewModel.openArtifact(ref)
            },
            { cardItem ->
                ArtifactTracker.trackShowAll(viewModel.getConversationId(), cardItem.cardId, cardItem.artifacts.size)
                showArtifactsPanel("show_all")
            },
            viewModel::onArtifactCardExposed,
            { ref, cardItem ->
                ArtifactTracker.trackArtifactClick(viewModel.getConversationId(), ref, "card")
                viewModel.openArtifactFromCard(cardItem, ref)
            },
            { viewModel.reload(true) },
            onMessageExposed = viewModel::onMessageExposed,
            onCardExposed = viewModel::onCardExposed,
        )
    }

    private fun updateTaskBannerVisibility() {
        val compose = composeBar.visibility == View.VISIBLE
        // The banner is shown only alongside a visible compose bar and while at least one task is
        // unfinished.
        val shouldShow = compose && taskBanner.hasTasks() && !taskBanner.allTasksCompleted()
        taskBannerSlot.isVisible = shouldShow
        // The touch delegate depends on visibility, so it is refreshed after every change.
        updateTaskBannerTouchDelegate()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A collapsed, hidden or not-yet-created banner clears the flag, so a stale gesture is
        // never forwarded.
        if (!::taskBanner.isInitialized || !taskBanner.expanded || taskBanner.visibility != View.VISIBLE) {
            forwardingTaskBannerTouch = false
        } else {
            val isStart = ev.actionMasked == MotionEvent.ACTION_DOWN
            if (isStart) {
                // Whether to forward is decided only on ACTION_DOWN. Every later event of that
                // gesture follows the same choice, so a drag that leaves the banner still reaches
                // it.
                forwardingTaskBannerTouch = isTouchInsideTaskBanner(ev.rawX, ev.rawY)
            }

            if (forwardingTaskBannerTouch) {
                val bannerLocation = IntArray(2)
                taskBanner.getLocationOnScreen(bannerLocation)
                val translated = MotionEvent.obtain(ev)
                translated.setLocation(ev.rawX - bannerLocation[0], ev.rawY - bannerLocation[1])
                // The banner expects coordinates relative to itself, so the copied event is moved
                // by the banner's screen offset. For example, a raw touch at (300, 1800) over a
                // banner at (0, 1700) becomes (300, 100). The copy is recycled and the original
                // event is left untouched.
                val consumed = taskBanner.dispatchTouchEvent(translated)
                translated.recycle()
                if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
                    forwardingTaskBannerTouch = false
                }
                // Forwarded events never reach super, so views beneath the banner do not also
                // react to the gesture.
                return consumed
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    internal fun authorizeConnectorFromCard(item: ConnectorAuthItem) {
        val provider = when {
            item.isAli1688Connector -> "ali1688"
            item.isAlibabaFlag -> "alibaba"
            else -> return
        }
        val conversationId = item.itemContext.conversationId
        val linkType = viewModel.getLinkType()
        val sessionGateway = AccioWorkServices.sessionGateway
        val agentId = sessionGateway.resolveAgentId(linkType)
        // Conversation, link type and agent id are captured on entry. Rechecking them here drops
        // work whose context has changed, including the OAuth result handled later.
        fun isCurrent(): Boolean {
            return !isFinishing && !isDestroyed &&
                viewModel.getConversationId() == conversationId &&
                viewModel.getLinkType() == linkType &&
                sessionGateway.resolveAgentId(linkType) == agentId &&
                MessageStore.getMessages(conversationId).any { it.id == item.itemContext.agentMessageId }
        }
        if (!isCurrent()) return

        // Reauthorizing a 1688 connector needs a target account. Without one the flow stops after
        // the toast.
        if (item.isAli1688Connector &&
            item.isReauthorizeFlag &&
            item.targetAccountIdValue == null
        ) {
            AccioDPLToast.showText(
                this,
                getString(R.string.work_binding_target_unavailable),
            )
            return
        }
        val authorize: () -> Unit = {
            AIChatActivityOAuthCoordinator.launchAuthorize(
                activity = this,
                linkType = linkType,
                provider = provider,
                onResult = {
                    if (isCurrent()) connectorBindingController?.onAuthorizationDismissed()
                },
            )
        }
        // 1688 connectors go through a confirmation step before authorizing. All other providers
        // use the Alibaba flow.
        if (item.isAli1688Connector) {
            connectorBindingController?.confirmAndAuthorize(item.targetAccountIdValue, authorize)
            return
        }

        startAlibabaAuthorization(::isCurrent, authorize)
    }

    override fun closeSidebar() {
        SidebarManager.closeSidebar(this)
    }

    override fun closeSidebarImmediately() {
        SidebarManager.closeSidebarImmediately(this)
    }

    override fun collapseSidebarToHome() {
        openHome()
    }

    internal val screenshotFeedbackConversationId: String
        get() = viewModel.getConversationId()

    internal val screenshotFeedbackRequestId: String
        get() {
            // Returns an empty string until the list view exists or while it has no laid-out
            // items.
            if (!::rvMessages.isInitialized) return ""
            val manager = rvMessages.layoutManager as? LinearLayoutManager ?: return ""
            val start = manager.findFirstVisibleItemPosition()
            val end = manager.findLastVisibleItemPosition()
            // Either position is NO_POSITION when nothing is laid out, for example when the list
            // is empty.
            if (start == RecyclerView.NO_POSITION || end == RecyclerView.NO_POSITION) return ""
            // Scans from the bottom of the visible range, so the lowest visible item with a
            // request id wins.
            for (position in end downTo start) {
                val chatItem = rvMessages
                    .findViewHolderForAdapterPosition(position)
                    ?.itemView
                    ?.getTag(R.id.tag_chat_item) as? ChatItem
                val requestId = chatItem
                    ?.itemContext
                    ?.requestId
                    .orEmpty()
                if (requestId.isNotBlank()) return requestId
            }
            // No visible item carries a request id; use the latest one from the local conversation history.
            val conversationId = viewModel.getConversationId()
            if (conversationId.isBlank()) return ""
            return MessageStore.getMessages(conversationId)
                .reversed()
                .firstNotNullOfOrNull { message ->
                    message.requestId?.takeIf { it.isNotBlank() }
                }
                .orEmpty()
        }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The attach controller sees results first, and results it consumes skip super. The
        // isInitialized check avoids the exception from reading an unset lateinit.
        if (::attachController.isInitialized && attachController.onActivityResult(requestCode, resultCode, data)) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    private var messageFeedbackDialog: MessageFeedbackDialog? = null
    private lateinit var attachController: ComposeAttachController
}
