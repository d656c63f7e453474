package com.galnetra.work.aichat

import android.alibaba.support.base.activity.ParentBaseActivity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.nirvana.core.bus.route.annotation.RouteScheme
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.tools.askuser.AskUserFloatPanel
import com.galnetra.work.aichat.view.ChatLinearLayoutManager
import com.galnetra.work.aichat.view.ChatRecyclerView
import com.galnetra.work.aichat.view.ChatScrollToBottomView
import com.galnetra.work.connectors.ConnectorBindingController
import com.galnetra.work.sdk.auth.ConnectorSelection
import com.galnetra.work.sidebar.SidebarHost
import com.galnetra.work.sidebar.SidebarSettingsLauncher
import com.galnetra.work.widget.ComposeAttachController
import com.galnetra.work.widget.ComposeAttachmentItem
import com.galnetra.work.widget.ComposeAttachmentUploader
import com.galnetra.work.widget.ComposeBar
import com.galnetra.work.widget.ComposeModelPanelController
import com.galnetra.work.widget.ComposePluginPanelController
import com.galnetra.work.widget.ComposeSkillPanelController
import kotlinx.coroutines.launch
import unnamed.PageTransitionHelper
import unnamed.ToastHelper
import unnamed.UtTrackManager

@RouteScheme(scheme_host = ["aiChat", "accioworkchat"])
class AIChatActivity : ParentBaseActivity(), SidebarHost, SidebarSettingsLauncher {

    private lateinit var tvTaskName: TextView
    private lateinit var tvDeviceName: TextView
    private lateinit var conversationOptionBadge: View
    private lateinit var conversationOptionLogoPlate: View
    private lateinit var conversationOptionLogo: ImageView
    private lateinit var conversationOptionLabel: TextView
    private lateinit var rvMessages: ChatRecyclerView
    private lateinit var composeBar: ComposeBar
    private var userScrollInProgress: Boolean = false
    private var scrollGeneration: Int = 0
    private val scrollPolicy: ChatScrollState = ChatScrollState()
    /**
     * Kept as a field so the same listener instance can later be removed from the view tree
     * observer; a new lambda would not match the registered one.
     */
    private val historyRenderPreDrawListener: ViewTreeObserver.OnPreDrawListener =
        ViewTreeObserver.OnPreDrawListener {
            handleHistoryRenderPreDraw()
        }
    private var connectorBindingController: ConnectorBindingController? = null
    private lateinit var linkStatus: View
    private lateinit var linkStatusProgress: View
    private lateinit var linkStatusWarning: View
    private lateinit var linkStatusText: TextView
    private lateinit var linkStatusRetry: TextView
    private lateinit var alibabaAuthTopBanner: View
    private lateinit var initialLoadingContainer: View
    private lateinit var llChatPageState: View
    private lateinit var tvChatPageState: TextView
    private lateinit var btnChatPageRetry: View
    private lateinit var btnScrollToBottom: ChatScrollToBottomView
    private lateinit var swipeRefresh: SwipeRefreshLayout

    private lateinit var flPermissionCard: FrameLayout
    private lateinit var flPendingPermissionBanner: FrameLayout
    private lateinit var askUserFloatPanel: AskUserFloatPanel
    private lateinit var sidebarMenuDotView: View

    // 待发送附件
    private val pendingAttachments: MutableList<ComposeAttachmentItem> = mutableListOf()
    private val uploadStartTimes: MutableMap<String, Long> = mutableMapOf() // 记录上传开始时间（itemId -> timestamp）
    private lateinit var attachmentUploader: ComposeAttachmentUploader
    private lateinit var attachController: ComposeAttachController
    private lateinit var skillPanelController: ComposeSkillPanelController
    private lateinit var modelPanelController: ComposeModelPanelController
    private lateinit var pluginPanelController: ComposePluginPanelController
    private lateinit var roundTopScroll: PageTransitionHelper

    private fun initViews() {
        tvTaskName = findViewById(R.id.tv_task_name)
        tvDeviceName = findViewById(R.id.tv_device_name)
        conversationOptionBadge = findViewById(R.id.work_chat_conversation_option_badge)
        conversationOptionLogoPlate = findViewById(R.id.work_chat_conversation_option_logo_plate)
        conversationOptionLogo = findViewById(R.id.work_chat_conversation_option_logo)
        conversationOptionLabel = findViewById(R.id.work_chat_conversation_option_label)
        rvMessages = findViewById(R.id.rv_messages)
        composeBar = findViewById(R.id.compose_bar)
        // workId is passed as a lambda, so the controller reads the current value each time. A new
        // selection refreshes both connectors and plugins.
        connectorBindingController = ConnectorBindingController(
            this,
            this,
            composeBar,
            { workId },
            { selection: ConnectorSelection ->
                viewModel.refreshConnectors(selection.connectorIds)
                viewModel.refreshPlugins(selection.pluginIds)
            }
        )
        linkStatus = findViewById(R.id.work_link_status)
        linkStatusProgress = findViewById(R.id.work_link_status_progress)
        linkStatusWarning = findViewById(R.id.work_link_status_warning)
        linkStatusText = findViewById(R.id.work_link_status_text)
        linkStatusRetry = findViewById(R.id.work_link_status_retry)
        // Retry only works while the retry label is visible and robotToken is non-empty. The
        // connecting state is shown before onRobotBound runs again.
        linkStatus.setOnClickListener {
            if (linkStatusRetry.isVisible) {
                val token = robotToken
                if (!token.isNullOrEmpty()) {
                    linkStatusText.setText(R.string.work_status_connecting)
                    linkStatusProgress.isVisible = true
                    linkStatusWarning.isVisible = false
                    linkStatusRetry.isVisible = false
                    onRobotBound(robotId, token)
                }
            }
        }

        alibabaAuthTopBanner = findViewById(R.id.work_alibaba_auth_top_banner)
        alibabaAuthTopBanner.setOnClickListener { openAlibabaAuthBinding() }
        findViewById<View>(R.id.work_alibaba_auth_top_close).setOnClickListener {
            // The dismissed flag must be set before the refresh so the banner stays hidden.
            alibabaAuthBannerDismissed = true
            refreshAlibabaAuthBanner(structureChanged = true)
        }
        findViewById<View>(R.id.work_alibaba_auth_top_bind).setOnClickListener { openAlibabaAuthBinding() }

        // 初始化通知提醒条
        notificationGuideBar.setup()

        initialLoadingContainer = findViewById(R.id.ll_initial_loading)
        llChatPageState = findViewById(R.id.ll_chat_page_state)
        tvChatPageState = findViewById(R.id.tv_chat_page_state)
        btnChatPageRetry = findViewById(R.id.btn_chat_page_retry)
        btnChatPageRetry.setOnClickListener {
            onPageStateRetry()
        }
        btnScrollToBottom = findViewById(R.id.btn_scroll_to_bottom)
        // Follow mode is reset to "not scrolled up" before the forced scroll, so streaming keeps
        // following afterwards.
        btnScrollToBottom.setOnClickListener {
            updateStreamingFollowMode(userScrolledUp = false)
            scrollToBottom(force = true)
        }
        swipeRefresh = findViewById(R.id.swipe_refresh)

        // 权限卡片容器
        flPermissionCard = findViewById(R.id.fl_permission_card)

        flPendingPermissionBanner = findViewById(R.id.fl_pending_permission_banner)
        askUserFloatPanel = findViewById(R.id.ask_user_float_panel)
        setupTaskBanner()
        setupAskUserPanel()
        applyComposeExtraBar()

        // 监听输入框焦点，键盘闭合时恢复占位标签
        composeBar.setOnInputFocusChanged { hasFocus ->
            composeExtraItemsInit = hasFocus
            if (!hasFocus) {
                composeExtraLastActionId = null
            }
            applyComposeExtraBar()
        }

        // 监听输入框高度变化，联动消息列表底部滚动
        composeBar.addOnLayoutChangeListener { _, _, _, _, newBottom, _, _, _, oldBottom ->
            if (streamingFollowModeIs()) {
                scheduleStreamingFollow()
            } else if (isMessageEndVisible() && newBottom != oldBottom) {
                scrollToBottom()
            }
        }


        findViewById<View>(R.id.btn_nav_sidebar).setOnClickListener {
            openSidebarAllChats(entrySource = "conversation_top_left")
        }
        sidebarMenuDotView = findViewById(R.id.chat_sidebar_menu_dot)
        refreshSidebarMenuDot()

        setupNavActions()

        // With no item animator, adapter changes are applied without add, change or move
        // animations.
        rvMessages.itemAnimator = null
        chatRoundsAdapter.setOnRoundAction { action ->
            when (action) {
                is RoundAction.Copy -> {
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("message", action.text))
                    ToastHelper.showText(this, getString(R.string.work_copied))
                }
                is RoundAction.Retry -> {}
                is RoundAction.CardPush -> {
                    trackCardPushItem(action.clickData)
                }
                else -> { /* Other actions handled by UserActionsLayout internally */ }
            }
        }
        rvMessages.layoutManager = ChatLinearLayoutManager(this, RecyclerView.VERTICAL, false).also {
            // Anchoring in the layout manager depends on whether a drag is active; the flag is
            // true from DRAGGING until IDLE.
            it.setAnchorCondition { userScrollInProgress }
        }
        rvMessages.adapter = chatRoundsAdapter.recyclerAdapter()
        roundTopScroll = PageTransitionHelper(rvMessages) {
            // indexOfFirst returns -1 when no ChatRoundAdapter is present, and takeIf turns that
            // into null.
            chatRoundsAdapter.recyclerAdapter().adapters.indexOfFirst { it is ChatRoundAdapter }.takeIf { it >= 0 }
        }
        // Any pending render-complete hook is reattached before the pre-draw listener is added.
        reattachPendingRenderCompleteIfAny()
        rvMessages.viewTreeObserver.addOnPreDrawListener(historyRenderPreDrawListener)
        rvMessages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int
            ) {
                // A drag start bumps scrollGeneration once, stops streaming follow, locks the
                // scroll policy and ends history viewport positioning, so user input wins over any
                // automatic scroll.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    scrollGeneration++
                    userScrollInProgress = true
                    stopStreamingFollow()
                    scrollPolicy.lockScroll()
                    finishHistoryViewportPositioning()
                    composeBar.clearInputFocusAndHideKeyboard()
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    userScrollInProgress = false
                    scrollPolicy.unlockScroll()
                    scheduleStreamingFollow()
                    updateBottomState()
                    trackVisibleCards(recyclerView)
                }
            }

            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int,
                dy: Int
            ) {
                updateBottomState()
                // Only user drags with real movement update the scroll policy. In this
                // non-reversed vertical list, dy > 0 means moving toward the newest messages.
                if (userScrollInProgress && dy != 0) {
                    scrollPolicy.onScroll(isMessageEndVisible(), dy > 0)
                }
                trackVisibleCards(recyclerView)
                // dy < 0 moves toward older rows at the top, which is where older history is
                // prefetched.
                if (dy < 0) {
                    tryPrefetchOlderHistory()
                }
            }
        })
        // RV layout 变化驱动 bottom state checking
        rvMessages.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (streamingFollowModeIs()) {
                scheduleStreamingFollow()
            } else if (isMessageEndVisible()) {
                scrollToBottom()
            } else {
                updateBottomState()
            }
        }

        // 下拉刷新
        swipeRefresh.setOnRefreshListener {
            loadMoreHistory()
        }

        // 初始化发送按钮
        composeBar.setOnSubmit { text ->
            if (isSubmitBlockedByFileIntercept(text)) return@setOnSubmit

            // Blank text with attachments is rejected. Blank text without attachments still goes
            // on to the later checks.
            val hasTextContent = text.isNotBlank()
            if (!hasTextContent && pendingAttachments.isNotEmpty()) {
                Log.i(TAG, "[Compose Bar] attachment only send blocked")
                ToastHelper.showText(this, getString(R.string.work_prompt_message_empty))
                return@setOnSubmit
            }

            // 入口重入检查
            if (!composeBarSubmitEntryAllowed()) {
                composeBar.resetSendingState()
                return@setOnSubmit
            }

            // Every early return and every catch below resets the sending state, so the send
            // button never stays in its sending state.
            lifecycleScope.launch {
                // This is checked before any viewModel access inside the coroutine.
                if (!isViewModelInitialized()) {
                    Log.i(TAG, "[Compose Bar] blocked before ViewModel initialized")
                    LightToast.showText(this@AIChatActivity, getString(R.string.working_desc))
                    composeBar.resetSendingState()
                    updateSkillTriggerState()
                    return@launch
                }

                try {
                    val wId = getOrCreateWorkId()
                    if (wId == null) {
                        Log.w(TAG, "workId is null, cannot send message")
                        composeBar.resetSendingState()
                        return@launch
                    }

                    // 检查会话状态
                    if (!isSessionSendAllowed()) {
                        composeBar.showSendToast(getString(R.string.work_send_failed_session_status_error))
                        composeBar.resetSendingState()
                        updateSkillTriggerState()
                        return@launch
                    }

                    // 附件仍在上传时不发送
                    if (hasActiveAttachmentUploads()) {
                        ToastHelper.showText(this@AIChatActivity, getString(R.string.work_attachment_uploading_hint) )
                        composeBar.resetSendingState()
                        return@launch
                    }

                    val isActive = viewModel.isSessionActive()
                    val isTaskCompleted = viewModel.isTaskCompleted()
                    // For an active session, onSendStarted runs before the text is sent. An
                    // inactive but completed task is resent with the "/continue" prefix. Any other
                    // inactive state only shows the status error.
                    if (isActive) {
                        onSendStarted(wId, updateTaskToInProgress = false)

                        realSendText(text)
                        composeBar.resetSendingState()
                    } else {
                        if (isTaskCompleted) {
                            // 任务已完成或取消的会话，使用/continue 重启
                            ToastHelper.showText(this@AIChatActivity, getString(R.string.work_continue_hint))
                            realSendText(text,newPrefix = "/continue")
                            composeBar.resetSendingState()
                        } else {
                            composeBar.showSendToast(getString(R.string.work_send_failed_session_status_error))
                            composeBar.resetSendingState()
                        }
                    }

                    updateSkillTriggerState()
                    updateSkillItemSelection()
                    trackShortcutClicked(text)

                } catch (e: SessionOutOfUpdateException) {
                    Log.w(TAG, "current session is out of update", e)
                    ToastHelper.showError(this@AIChatActivity, getString(R.string.work_send_failed_session_status_error))
                    composeBar.resetSendingState()
                    updateSkillTriggerState()
                } catch (e: IllegalStateException) {
                    Log.e(TAG, "abnormal exception (viewModelStore not initialized?)", e)
                    ToastHelper.showError(this@AIChatActivity, getString(R.string.work_send_failed_common) )
                    composeBar.resetSendingState()
                    updateSkillTriggerState()
                } catch (e: Throwable) {
                    Log.e(TAG, "Failed to send message", e)
                    ToastHelper.showError(this@AIChatActivity, getString(R.string.work_send_failed_common) )
                    composeBar.resetSendingState()
                    updateSkillTriggerState()
                }
            }
        }

        // 附件上传回调
        attachmentUploader = ComposeAttachmentUploader(
            this,
            object : ComposeAttachmentUploader.Callback {
                override fun onUploadProgress(itemId: String, percent: Int) {
                    // 不处理进度
                }

                override fun onUploadSuccess(itemId: String, url: String, ossPath: String, md5: String) {
                    updateAttachment(itemId) { item ->
                        item.copy(
                            loadState = ComposeAttachmentItem.State.SUCCESS,
                            url = url,
                            ossPath = ossPath,
                            md5 = md5,
                            errorMessage = null
                        )
                    }

                    // 追踪上传成功
                    val item = pendingAttachments.find { it.readItemId() == itemId }
                    // Removing the entry reads and drops the start time in one step. If no start
                    // was recorded, costTime is null and omitted, e.g. start 1000 and now 3500
                    // give costTime "2500".
                    val startTime = uploadStartTimes.remove(itemId)
                    val costTime = startTime?.let { System.currentTimeMillis() - it }
                    UtTrackManager.trackCustom(
                        ":::accio_input.upload_succ",
                        buildMap<String, String> {
                            // When the item is not found, the type falls back to "file" because
                            // null never equals IMAGE.
                            this["fileType"] = if (item?.readAttachmentType() == ComposeAttachmentItem.Type.IMAGE) "image" else "file"
                            item?.readDisplayName()?.let { this["fileName"] = it }
                            item?.let { this["fileSize"] = it.readSizeBytes().toString() }
                            costTime?.let { this["costTime"] = it.toString() }
                        }
                    )
                }

                override fun onUploadFail(itemId: String, error: String?) {
                    // 追踪上传失败
                    val item = pendingAttachments.find { it.readItemId() == itemId }
                    uploadStartTimes.remove(itemId)
                    UtTrackManager.trackCustom(
                        ":::accio_input.upload_fail",
                        buildMap<String, String> {
                            this["fileType"] = if (item?.readAttachmentType() == ComposeAttachmentItem.Type.IMAGE) "image" else "file"
                            item?.readDisplayName()?.let { this["fileName"] = it }
                            error?.let { this["errorMsg"] = it }
                        }
                    )
                    updateAttachment(itemId) { item ->
                        item.copy(
                            loadState = ComposeAttachmentItem.State.FAIL,
                            errorMessage = error
                        )
                    }
                    ToastHelper.showText(this@AIChatActivity, getString(R.string.work_attachment_upload_failed))
                }
            },
            { null }
        )

        attachController = ComposeAttachController(
            activity = this,
            callback = object : ComposeAttachController.Callback {
                override fun onAttachmentSelected(attachment: ComposeAttachController.Attachment) {
                    // 1. 先更新 UI（立即显示 loading）
                    val item = attachment.toComposeAttachmentItem()
                    // The item is listed and shown before uploading starts, so the loading state
                    // appears at once.
                    pendingAttachments.add(item)
                    composeBar.setAttachments(pendingAttachments)
                    // The start time is recorded before uploadItem, so a fast success callback can
                    // still compute costTime.
                    uploadStartTimes[item.readItemId()] = System.currentTimeMillis()

                    // 追踪上传开始
                    UtTrackManager.trackCustom(
                        ":::accio_input.upload_start",
                        buildMap<String, String> {
                            this["fileType"] = if (item.readAttachmentType() == ComposeAttachmentItem.Type.IMAGE) "image" else "file"
                            this["fileName"] = item.readDisplayName()
                            this["fileSize"] = item.readSizeBytes().toString()
                        }
                    )

                    // 2. 使用统一的上传器上传
                    attachmentUploader.uploadItem(item)
                }

                override fun onSkillClick() {
                    showSkillPanel("")
                }
            }
        )

        skillPanelController = ComposeSkillPanelController(
            onSelected = { skill ->
                viewModel.cancelSkillDraft()
                insertSkillAfterDraftCancel(composeBar, skill)
            }
        )

        modelPanelController = ComposeModelPanelController(
            scope = lifecycleScope,
            onSelected = { catalog -> composeBar.applyCatalog(catalog) }
        )

        pluginPanelController = ComposePluginPanelController { pluginId, enabled, selectedIds, onResult ->
            viewModel.updatePluginEnabled(pluginId, enabled, selectedIds, onResult)
        }
        // Collection runs for the lifetime of lifecycleScope, and each state is pushed to the
        // plugin panel.
        lifecycleScope.launch {
            viewModel.pluginPanelState().collect { state ->
                pluginPanelController.update(state)
            }
        }

        // ComposeBar 输入事件
        composeBar.setOnAttachClick { view ->
            attachController.showAttachPicker(view)
        }
        composeBar.setOnPluginClick { view ->
            if (composeBar.isPluginEnvironmentAlertVisible) {
                composeBar.setPluginEnvironmentAlertVisible(false)
            } else {
                pluginPanelController.toggle(
                    anchorView = view,
                    instanceId = viewModel.instanceId,
                    isLoggedIn = viewModel.isUserLoggedIn()
                )
            }
        }
        composeBar.setOnSkillQueryChanged { query ->
            updateSkillPanelAnchor(composeBar)
            skillPanelController.onQueryChanged(imeViewportHeight, query)
        }
        composeBar.setOnSkillQueryDismiss {
            skillPanelController.dismiss()
        }

        composeBar.setOnAttachmentRemove { itemId ->
            val attachment = pendingAttachments.firstOrNull { it.readItemId() == itemId }
            // Removing an unknown id does nothing. For a known id, the upload is cancelled and
            // dropped from the uploader before the list and UI are updated.
            if (attachment != null) {
                // 使用 attachmentUploader 统一处理取消和删除
                attachmentUploader.cancelItem(attachment)
                attachmentUploader.removeItem(itemId)

                // 从列表移除并更新 UI
                pendingAttachments.removeAll { it.readItemId() == itemId }
                composeBar.setAttachments(pendingAttachments)

                // 追踪删除附件
                UtTrackManager.trackCustom(
                    ":::accio_input.deleteFile",
                    buildMap<String, String> {
                        this["fileType"] = if (attachment.readAttachmentType() == ComposeAttachmentItem.Type.IMAGE) "image" else "file"
                        this["fileName"] = attachment.readDisplayName()
                    }
                )
            }
        }

        composeBar.setOnClearAll {
            // 取消所有上传并清空列表
            pendingAttachments.forEach { item ->
                attachmentUploader.removeItem(item.readItemId())
            }
            pendingAttachments.clear()
            attachmentUploader.clearAll()
            composeBar.setAttachments(pendingAttachments)
        }

        composeBar.setOnStopStreaming {
            viewModel.stopStreaming()
        }

        composeBar.setOnExtraActionClick { action ->
            handleComposeExtraAction(action)
        }
        composeBar.setOnPlaceholderClick { action ->
            handleComposePlaceholderClick(action)
        }
        composeBar.setOnSwitchModel {
            modelPanelController.toggle(composeBar)
        }

        composeBar.setOnVoiceClick {
            ToastHelper.showText(this, getString(R.string.work_feature_coming_soon))
        }
        composeBar.setOnAlibabaAuthBindClick {
            openAlibabaAuthBinding()
        }

    }

    companion object
}
