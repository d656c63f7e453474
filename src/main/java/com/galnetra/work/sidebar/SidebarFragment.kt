/*
 * Builds the sidebar panel: a user header, an optional subscription card, shortcut entries, a
 * cloud/local tab bar and a scrolling task-history list fed by SidebarViewModel. Account,
 * subscription and user-name listeners live from onCreate to onDestroy, while the unread receiver
 * and the flow collectors are tied to the view and end with it. Each signal funnels into a few
 * refresh methods (refreshUserInfo, refreshSubscriptionCard, refreshUnreadBadge) that re-read
 * login and session state rather than trusting the event's data. The host activity is reached only
 * through SidebarHost and SidebarSettingsLauncher casts, so calls through them are skipped when
 * the activity implements neither.
 */
package com.galnetra.work.sidebar

import android.alibaba.member.authlife.AuthLifecycleListener
import android.alibaba.member.base.AccioAccountInfoCallback
import android.alibaba.member.base.MemberInterface
import android.alibaba.member.sdk.pojo.AccioAccountInfo
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.image.RoundImageView
import com.galnetra.work.aichat.route.AIChatRoute
import com.galnetra.work.home.WorkEnvironmentDisplay
import com.galnetra.work.home.adapter.AccioWorkHomeAdapter
import com.galnetra.work.home.dialog.WorkEnvironmentController
import com.galnetra.work.home.model.SidebarGroupBy
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.runtime.vo.ConversationVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.SpaceRole
import com.alibaba.android.sourcingbase.SourcingBase
import com.taobao.orange.OrangeConfig
import android.nirvana.core.bus.route.RouteConfig
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import unnamed.AppSpaceSubscriptionContext
import unnamed.FontManager
import unnamed.HomeSettingsPopup
import unnamed.LinkTokenRegistry
import unnamed.Logger
import unnamed.MembershipInfo
import unnamed.NicknameFormatter
import unnamed.SidebarManager
import unnamed.SidebarTracking
import unnamed.AccioDPLToast

/**
 * The host drives the fragment through onSidebarOpened, onAccountStateChanged,
 * onUnreadBadgeChanged and the two tracking methods. Each refresh entry point returns early when
 * the fragment is not added, because several callers outlive the view.
 */
class SidebarFragment : Fragment() {

    private lateinit var llUserArea: LinearLayout
    private lateinit var ivUserAvatarUnlogin: ImageView
    private lateinit var ivUserAvatarLogin: RoundImageView
    private lateinit var tvAvatarName: TextView
    private lateinit var llUserInfo: LinearLayout
    private lateinit var tvUserName: TextView
    private lateinit var tvSpaceSubtitle: TextView
    private lateinit var tvSignIn: TextView
    private lateinit var ivSettingsIcon: ImageView
    private lateinit var ivScanIcon: ImageView
    private lateinit var flNotificationIcon: FrameLayout
    private lateinit var viewNotificationsRedPoint: View
    /**
     * Nullable because the layout may not contain the card; every card method returns early or
     * uses safe calls when it is null.
     */
    internal var subscriptionCard: View? = null
    /**
     * These card children are looked up inside subscriptionCard only, so all of them stay null
     * when the card is absent.
     */
    private var tvPlanName: TextView? = null
    private var tvAgentQuota: TextView? = null
    private var tvAgentCreditQuota: TextView? = null
    /**
     * Exactly one of these two rows is shown, chosen by isAccioCreditsEnabled in
     * updateSubscriptionCardViews.
     */
    private var llAgentTasksLegacy: View? = null
    private var llCreditsNew: View? = null
    private var btnUpgrade: Button? = null

    // 空状态
    private lateinit var llEmptyState: View
    private lateinit var tvEmptyHint: TextView

    // 全局入口
    private lateinit var llNewChat: LinearLayout
    private lateinit var tvNewChat: TextView
    /**
     * Optional badge; refreshUnreadBadge caps its text at "99+".
     */
    private var messagesBadge: android.widget.TextView? = null
    private var videoTutorialsDot: View? = null

    // 列表
    private lateinit var rvChatHistory: RecyclerView
    /**
     * Created in onViewCreated and cleared in onDestroyView; the environment click uses a safe
     * call, so it does nothing outside that window.
     */
    private var environmentController: WorkEnvironmentController? = null

    // 底部登录
    private lateinit var llSignInBottom: LinearLayout
    private lateinit var btnSignInBottom: Button

    // Tab bar
    private lateinit var flTabCloud: FrameLayout
    private lateinit var flTabLocal: FrameLayout
    private lateinit var tvTabCloud: TextView
    private lateinit var tvTabLocal: TextView
    private lateinit var ivTabCloudIcon: ImageView
    private lateinit var ivTabLocalIcon: ImageView

    // Section title
    private lateinit var tvSectionTitle: TextView
    private lateinit var btnGroupBy: ImageButton

    /**
     * Scoped to the fragment, not its view, so list state and the selected link survive view
     * recreation; lazy so it is first created on use after attach.
     */
    private val vm: SidebarViewModel by lazy {
        ViewModelProvider(this)[SidebarViewModel::class.java]
    }

    /**
     * The parameter lambda is evaluated at each event, so every tracked event carries the login
     * state and link type current at that moment.
     */
    private val sidebarTracking = SidebarTracking {
        mapOf(
            "isLoggedIn" to MemberInterface.getInstance().isLoggedIn().toString(),
            "rcLinkType" to vm.linkFlow.value.name
        )
    }

    private lateinit var adapter: AccioWorkHomeAdapter

    /**
     * Set by opening the sidebar, switching tabs or changing grouping; the next rowItems emission
     * consumes it by resetting the list and scrolling to the top. A user drag clears it so a later
     * emission does not yank the list back.
     */
    private var pendingScrollToTop = false
    /**
     * Incremented on every refreshSubscriptionCard call; async callbacks compare their captured id
     * to it and drop the answer if a newer refresh started. Example: a sidebar open takes id 5, a
     * session change takes id 6, so a late reply for 5 is ignored.
     */
    internal var subscriptionRequestId = 0L
    /**
     * The subscription context whose payload is on the card right now; null means the card shows
     * nothing and is hidden.
     */
    internal var displayedSubscriptionContext: AppSpaceSubscriptionContext? = null
    /**
     * Copied from the last payload's supportUpgrade flag; it gates the upgrade button and decides
     * whether an owner-team card may stay after a refresh error.
     */
    private var subscriptionSupportsUpgrade = false

    /**
     * Registered for the fragment's whole life, so it checks isAdded; only a successful
     * subscription triggers a card refresh.
     */
    private val subscriptionResultCallback = object : MemberInterface.SubscriptionResultCallback {
        override fun onSubscriptionSuccess() {
            if (isAdded) {
                refreshSubscriptionCard("sidebar.subscriptionSuccess")
            }
        }

        override fun onSubscriptionFailed(errorMsg: String?) {}
        override fun onSubscriptionCancel() {}
    }

    /**
     * Several event kinds share this broadcast action, so the "name" extra picks out the
     * message-count change. Posting defers the badge update to the view's queue, and the view is
     * checked again because it may be gone by then.
     */
    private val notificationUnreadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.getStringExtra("name") == "App.Accio.User.MessageCountChanged") {
                view?.post {
                    if (view != null) refreshUnreadBadge()
                }
            }
        }
    }

    /**
     * Added in onCreate, so it can fire while the view is destroyed; the isAdded and isDetached
     * guards keep it from touching views then.
     */
    private val authLifecycleListener = object : AuthLifecycleListener {
        override fun onAccountLogin(aliId: String?, loginId: String?, isSuccess: Boolean) {
            // Failed logins change nothing visible, so they are ignored.
            if (!isAdded || isDetached || !isSuccess) return
            refreshUserInfo()
            refreshSubscriptionCard("sidebar.accountLogin")
            vm.refreshAll()
        }

        override fun onAccountLogout(aliId: String?, loginId: String?) {
            if (!isAdded || isDetached) return
            // View-model state is cleared before the header is redrawn for the signed-out layout,
            // and the sidebar is then closed on the host activity.
            vm.resetState()
            refreshUserInfo()
            activity?.let { SidebarManager.closeSidebar(it) }
        }

        override fun onRefreshAccessToken(aliId: String?, loginId: String?, accessToken: String?, isSuccess: Boolean) {}

        override fun onPostAccountLoadFinished(hasAccountLogin: Boolean) {}
    }

    // region Lifecycle

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the FragmentManager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.work_fragment_sidebar, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Removed again in onDestroy; these registrations outlive view recreation, so their
        // callbacks guard against a missing view.
        MemberInterface.getInstance().addAuthLifecycleListener(authLifecycleListener)
        MemberInterface.getInstance().addSubscriptionResultCallback(subscriptionResultCallback)
        // The receiver property is declared lower in the class but already set here, since all
        // property initializers run at construction, before onCreate.
        LocalBroadcastManager.getInstance(SourcingBase.getInstance().applicationContext)
            .registerReceiver(nameUpdatedReceiver, android.content.IntentFilter(ACTION_USER_NAME_UPDATED))
    }

    /**
     * Mirrors onCreate so the shared member singleton and the broadcast manager stop holding this
     * fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        MemberInterface.getInstance().removeAuthLifecycleListener(authLifecycleListener)
        MemberInterface.getInstance().removeSubscriptionResultCallback(subscriptionResultCallback)
        LocalBroadcastManager.getInstance(SourcingBase.getInstance().applicationContext)
            .unregisterReceiver(nameUpdatedReceiver)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A space selection opens the home screen and closes the sidebar at once; the result may
        // be posted to either manager, so the same listener is set on both, and each is removed
        // with the view lifecycle.
        val space_selected_listener = FragmentResultListener { _, _ ->
            sidebarHost?.openHome()
            sidebarHost?.closeSidebarImmediately()
        }
        childFragmentManager.setFragmentResultListener("accio_work_space_selected", viewLifecycleOwner, space_selected_listener)
        parentFragmentManager.setFragmentResultListener("accio_work_space_selected", viewLifecycleOwner, space_selected_listener)

        // Must run first: every later init step reads lateinit view fields set here.
        initViews(view)
        applySystemBarsPadding(view)
        initUserArea()
        initSubscriptionCard()
        initNewChatButton()
        initShortcuts(view)
        initSignInBottom()
        initTabBar()
        // Created before initEnvironmentHeader because that click handler shows this controller.
        environmentController = WorkEnvironmentController(this)
        initEnvironmentHeader(view)
        // Runs before the list and observers exist so the first frame already has the right
        // signed-in or guest layout.
        updateLayoutForLoginState(MemberInterface.getInstance().isLoggedIn())
        initList()
        observeVm()
        // The tabs are painted from the current link before the reload so they do not flash the
        // wrong selection.
        updateTabUI(vm.linkFlow.value)
        vm.reloadForCurrentLink()
        // Paired with the unregister in onDestroyView, so unread events are only handled while a
        // view exists.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            notificationUnreadReceiver,
            android.content.IntentFilter("ContainerEventCenter")
        )
    }

    override fun onDestroyView() {
        // Unregistered before super so no broadcast reaches a view being torn down; the controller
        // is dropped so no dialog is shown for a dead view.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(notificationUnreadReceiver)
        environmentController = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Name, login state and unread counts may change while another screen is in front, so they
        // are re-read on every resume.
        refreshUserInfo()
        refreshUnreadBadge()
    }

    /**
     * Returns before touching views when not added, since the host may call this at any time.
     */
    fun onSidebarOpened() {
        if (!isAdded) return
        pendingScrollToTop = true
        // Stopping an in-flight fling first keeps it from overriding the jump to the top;
        // pendingScrollToTop also makes the next list emission land at the top.
        rvChatHistory.stopScroll()
        (rvChatHistory.layoutManager as? LinearLayoutManager)
            ?.scrollToPositionWithOffset(0, 0)
        // refreshAll runs only when syncSelectedLink returns false; the tab UI and section title
        // are repainted from the view model either way.
        val selectedLink = vm.syncSelectedLink()
        updateTabUI(vm.linkFlow.value)
        updateSectionTitle(vm.groupByFlow.value)
        refreshUserInfo()
        refreshSubscriptionCard("sidebar.opened")
        refreshUnreadBadge()
        sidebarHost?.refreshSidebarNotificationUnread()
        if (!selectedLink) {
            vm.refreshAll()
        }
    }

    /**
     * Forwards to tracking; the host calls this once an open has finished.
     */
    fun trackCompletedOpen(sourcePage: String, entrySource: String) {
        sidebarTracking.trackOpen(sourcePage, entrySource)
    }

    fun trackCompletedClose() {
        sidebarTracking.trackClose()
    }

    /**
     * Guarded because the host may notify before the view exists or after it is gone.
     */
    fun onUnreadBadgeChanged() {
        if (isAdded) refreshUnreadBadge()
    }

    // endregion

    // region Init

    private fun initViews(view: View) {
        // Each required view fails fast with an IllegalStateException naming the missing id, so a
        // layout mismatch surfaces at view creation rather than later as an uninitialized
        // lateinit.
        try {
            llUserArea = view.findViewById(R.id.ll_user_area) ?: throw IllegalStateException("ll_user_area not found")
            ivUserAvatarUnlogin = view.findViewById(R.id.iv_user_avatar_unlogin) ?: throw IllegalStateException("iv_user_avatar_unlogin not found")
            ivUserAvatarLogin = view.findViewById(R.id.iv_user_avatar_login) ?: throw IllegalStateException("iv_user_avatar_login not found")
            tvAvatarName = view.findViewById(R.id.tv_avatar_name) ?: throw IllegalStateException("tv_avatar_name not found")
            llUserInfo = view.findViewById(R.id.ll_user_info) ?: throw IllegalStateException("ll_user_info not found")
            tvUserName = view.findViewById(R.id.tv_user_name) ?: throw IllegalStateException("tv_user_name not found")
            tvUserName.typeface = FontManager.mediumTypeface
            // This title is not kept in a field; only its font is set here.
            view.findViewById<TextView>(R.id.sidebar_environment_title).typeface = FontManager.semiBoldTypeface
            tvSpaceSubtitle = view.findViewById(R.id.tv_space_subtitle)
            tvSignIn = view.findViewById(R.id.tv_sign_in) ?: throw IllegalStateException("tv_sign_in not found")
            ivSettingsIcon = view.findViewById(R.id.iv_settings_icon) ?: throw IllegalStateException("iv_settings_icon not found")
            flNotificationIcon = view.findViewById(R.id.fl_notification_icon) ?: throw IllegalStateException("fl_notification_icon not found")
            ivScanIcon = view.findViewById(R.id.iv_scan_icon) ?: throw IllegalStateException("iv_scan_icon not found")
            viewNotificationsRedPoint = view.findViewById(R.id.view_notifications_red_point) ?: throw IllegalStateException("view_notifications_red_point not found")
            // The card is optional; its children are searched inside it, not in the root, so ids
            // from other parts of the layout are never picked up.
            subscriptionCard = view.findViewById(R.id.subscriptionStatusCard)
            tvPlanName = subscriptionCard?.findViewById(R.id.tvPlanName)
            tvAgentQuota = subscriptionCard?.findViewById(R.id.tvAgentQuota)
            tvAgentCreditQuota = subscriptionCard?.findViewById(R.id.tvAgentCreditQuota)
            llAgentTasksLegacy = subscriptionCard?.findViewById(R.id.llAgentTasksLegacy)
            llCreditsNew = subscriptionCard?.findViewById(R.id.llCreditsNew)
            btnUpgrade = subscriptionCard?.findViewById(R.id.btnUpgrade)
            llEmptyState = view.findViewById(R.id.ll_empty_state) ?: throw IllegalStateException("ll_empty_state not found")
            tvEmptyHint = view.findViewById(R.id.tv_empty_hint) ?: throw IllegalStateException("tv_empty_hint not found")
            llNewChat = view.findViewById(R.id.ll_new_chat) ?: throw IllegalStateException("ll_new_chat not found")
            tvNewChat = view.findViewById(R.id.tv_new_chat) ?: throw IllegalStateException("tv_new_chat not found")
            rvChatHistory = view.findViewById(R.id.rv_chat_history) ?: throw IllegalStateException("rv_chat_history not found")
            llSignInBottom = view.findViewById(R.id.ll_sign_in_bottom) ?: throw IllegalStateException("ll_sign_in_bottom not found")
            btnSignInBottom = view.findViewById(R.id.btn_sign_in_bottom) ?: throw IllegalStateException("btn_sign_in_bottom not found")
            flTabCloud = view.findViewById(R.id.fl_tab_cloud) ?: throw IllegalStateException("fl_tab_cloud not found")
            flTabLocal = view.findViewById(R.id.fl_tab_local) ?: throw IllegalStateException("fl_tab_local not found")
            tvTabCloud = view.findViewById(R.id.tv_tab_cloud) ?: throw IllegalStateException("tv_tab_cloud not found")
            tvTabLocal = view.findViewById(R.id.tv_tab_local) ?: throw IllegalStateException("tv_tab_local not found")
            ivTabCloudIcon = view.findViewById(R.id.iv_tab_cloud_icon) ?: throw IllegalStateException("iv_tab_cloud_icon not found")
            ivTabLocalIcon = view.findViewById(R.id.iv_tab_local_icon) ?: throw IllegalStateException("iv_tab_local_icon not found")
            tvSectionTitle = view.findViewById(R.id.tv_section_title) ?: throw IllegalStateException("tv_section_title not found")
            btnGroupBy = view.findViewById(R.id.btn_group_by) ?: throw IllegalStateException("btn_group_by not found")
        } catch (e: Exception) {
            e.message
            throw e
        }
    }

    /**
     * Five header targets all open settings but record different click labels; notifications open
     * through the same launcher, and scan needs a login first.
     */
    private fun initUserArea() {
        llUserArea.setOnClickListener {
            sidebarTracking.trackUserAreaClick()
            settingsLauncher?.openSettings(context)
        }
        llUserInfo.setOnClickListener {
            sidebarTracking.trackProfileClick("name")
            settingsLauncher?.openSettings(context)
        }
        ivUserAvatarUnlogin.setOnClickListener {
            sidebarTracking.trackProfileClick("avatar")
            settingsLauncher?.openSettings(context)
        }
        tvSignIn.setOnClickListener {
            sidebarTracking.trackProfileClick("name")
            settingsLauncher?.openSettings(context)
        }
        ivSettingsIcon.setOnClickListener {
            sidebarTracking.trackProfileClick("settings_icon")
            settingsLauncher?.openSettings(context)
        }

        flNotificationIcon.setOnClickListener {
            sidebarTracking.trackNotificationClick()
            settingsLauncher?.openNotifications(context)
        }
        ivScanIcon.setOnClickListener {
            sidebarTracking.trackScanClick()
            // requireSidebarLogin returns true after starting the login flow, so a guest's click
            // ends here.
            if (requireSidebarLogin("sidebarScan")) return@setOnClickListener
            // Signed-in users are routed to the scan page with the app router.
            RouteConfig.getInstance().getRouter().jumpPage(context, "enalibaba://qr_scan?action=home_scan")
        }
    }

    /**
     * The card starts hidden with no displayed context; it only becomes visible once
     * refreshSubscriptionCard finds a payload.
     */
    private fun initSubscriptionCard() {
        if (subscriptionCard == null) return
        displayedSubscriptionContext = null
        subscriptionSupportsUpgrade = false
        subscriptionCard?.visibility = View.GONE
        btnUpgrade?.setOnClickListener {
            MemberInterface.getInstance().openSubscriptionPage(activity, "current_plan_card")
        }
        subscriptionCard?.setOnClickListener {
            // The current-plan page needs a non-null activity, so a click while detached does
            // nothing.
            val hostActivity = activity ?: return@setOnClickListener
            MemberInterface.getInstance().openCurrentPlan(hostActivity, "current_plan_card")
        }
    }

    /**
     * Three new-task entries share onNewChatClick and differ only in the tracking label;
     * requireView is safe here because this runs inside onViewCreated.
     */
    private fun initNewChatButton() {
        val floatingTitle = requireView().findViewById<TextView>(R.id.sidebar_floating_new_task_title)
        floatingTitle.typeface = FontManager.semiBoldTypeface
        requireView().findViewById<View>(R.id.sidebar_floating_new_task).setOnClickListener {
            sidebarTracking.trackNewTaskClick("sidebar_floating")
            onNewChatClick()
        }
        llNewChat.setOnClickListener {
            sidebarTracking.trackNewTaskClick("sidebar_shortcut")
            onNewChatClick()
        }
        requireView().findViewById<View>(R.id.sidebar_pinned_new_task).setOnClickListener {
            sidebarTracking.trackNewTaskClick("sidebar_shortcut")
            onNewChatClick()
        }
    }

    /**
     * The messages entry is forced visible and needs a login; the video-tutorials entry shows only
     * when a tutorial URL exists.
     */
    private fun initShortcuts(view: View) {
        val llMessages = view.findViewById<android.view.View>(R.id.ll_sidebar_messages)
        llMessages?.let {
            it.visibility = View.VISIBLE
            it.setOnClickListener {
                sidebarTracking.trackShortcutClick("messages")
                if (requireSidebarLogin("sidebarMessages")) return@setOnClickListener
                sidebarHost?.openSidebarMessenger()
            }
        }
        messagesBadge = view.findViewById(R.id.tv_sidebar_messages_badge)
        videoTutorialsDot = view.findViewById(R.id.sidebar_video_tutorials_dot)
        val llVideoTutorials = view.findViewById<View>(R.id.ll_sidebar_video_tutorials)
        llVideoTutorials.visibility = if (SidebarVideoTutorials.hasTutorialUrl()) View.VISIBLE else View.GONE
        llVideoTutorials.setOnClickListener {
            // The URL is read again at click time; if it has disappeared the click is ignored
            // before any tracking.
            val url = SidebarVideoTutorials.getTutorialUrl() ?: return@setOnClickListener
            sidebarTracking.trackShortcutClick("video_tutorials")
            // Marking the tutorial opened and refreshing at once hides its dot before the sidebar
            // closes and the route opens.
            SidebarVideoTutorials.markOpened()
            refreshUnreadBadge()
            sidebarHost?.closeSidebarImmediately()
            RouteConfig.getInstance().getRouter().jumpPage(requireActivity(), url)
        }
        // Collected on the view lifecycle scope, so the collector stops with the view; each change
        // re-evaluates the entry's visibility and dot.
        viewLifecycleOwner.lifecycleScope.launch {
            SidebarVideoTutorials.observeChanges().collect {
                if (isAdded) refreshUnreadBadge()
            }
        }
        refreshUnreadBadge()
    }

    private fun initSignInBottom() {
        btnSignInBottom.typeface = FontManager.semiBoldTypeface
        // A guest tapping the empty history starts login; signed-in users get nothing because
        // requireSidebarLogin returns false and the view is made non-clickable for them.
        llEmptyState.setOnClickListener { requireSidebarLogin("sidebarHistory") }
        btnSignInBottom.setOnClickListener {
            sidebarTracking.trackSignInClick()
            signInWithScene("sidebarBottom")
        }
    }

    /**
     * Both tab handlers share one pattern: tapping the already selected link does nothing;
     * otherwise the event is tracked with the old link and the target's state, the tabs repaint
     * before vm.switchLink runs, and the next list is scrolled to the top.
     */
    private fun initTabBar() {
        updateTabUI(vm.linkFlow.value)

        flTabCloud.setOnClickListener {
            val current = vm.linkFlow.value
            if (current == RcLinkType.VPS) return@setOnClickListener
            sidebarTracking.trackTabSwitch(
                current.name,
                "VPS",
                vm.getLinkTypeConnectionState(RcLinkType.VPS),
                vm.hasConversations(RcLinkType.VPS)
            )
            pendingScrollToTop = true
            updateTabUI(RcLinkType.VPS)
            vm.switchLink(RcLinkType.VPS)
            updateSectionTitle(vm.groupByFlow.value)
        }

        flTabLocal.setOnClickListener {
            val current = vm.linkFlow.value
            if (current == RcLinkType.PC) return@setOnClickListener
            sidebarTracking.trackTabSwitch(
                current.name,
                "PC",
                vm.getLinkTypeConnectionState(RcLinkType.PC),
                vm.hasConversations(RcLinkType.PC)
            )
            pendingScrollToTop = true
            updateTabUI(RcLinkType.PC)
            vm.switchLink(RcLinkType.PC)
            updateSectionTitle(vm.groupByFlow.value)
        }

        // Grouping changes are picked in a popup anchored on this button.
        btnGroupBy.setOnClickListener { anchor -> showGroupByPopup(anchor) }
        updateSectionTitle(vm.groupByFlow.value)
    }

    /**
     * The header opens the environment controller only for signed-in users; guests are sent to
     * login instead.
     */
    private fun initEnvironmentHeader(root: View) {
        root.findViewById<View>(R.id.sidebar_environment).setOnClickListener {
            sidebarTracking.trackEnvironmentClick()
            if (!requireSidebarLogin("sidebarEnvironment")) environmentController?.show()
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // On each display change the divider shows only when no workspace is current, the
            // header shows only when an environment is displayed, and the title is replaced only
            // when there is no workspace.
            WorkEnvironmentDisplay.observeChanges().collect {
                if (!isAdded) return@collect
                val hasEnvironment = WorkEnvironmentManager.hasDisplayedEnvironment()
                val space = AccioWorkRuntime.instance.currentWorkspace
                root.findViewById<View>(R.id.sidebar_environment_divider)?.visibility =
                    if (space == null) View.VISIBLE else View.GONE
                root.findViewById<View>(R.id.sidebar_environment).visibility =
                    if (hasEnvironment) View.VISIBLE else View.GONE
                if (space == null) {
                    root.findViewById<TextView>(R.id.sidebar_environment_title).text =
                        WorkEnvironmentDisplay.buildState(root.context).title
                }
            }
        }
    }

    /**
     * Re-evaluated on every access, so it follows the current activity and is null when detached
     * or when the activity does not implement the interface.
     */
    private val settingsLauncher: SidebarSettingsLauncher?
        get() = activity as? SidebarSettingsLauncher

    private val sidebarHost: SidebarHost?
        get() = activity as? SidebarHost

    /**
     * The root keeps no top padding and takes the navigation-bar height at the bottom; the
     * status-bar height goes into the environment header instead, so its background reaches under
     * the status bar. Example: status bar 72px and vertical padding 24px give header padding 96px
     * top and 24px bottom.
     */
    private fun applySystemBarsPadding(rootView: View) {
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
            val statusBar = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val navBar = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            v.setPadding(v.paddingLeft, 0, v.paddingRight, navBar.bottom)

            val environmentHeader = v.findViewById<View>(R.id.sidebar_environment_header)
            val verticalPadding = resources.getDimensionPixelSize(R.dimen.work_sidebar_environment_vertical_padding)
            environmentHeader.updatePadding(top = statusBar.top + verticalPadding, bottom = verticalPadding)
            // The insets are returned unconsumed so child views still receive them.
            insets
        }
        // Asks for a fresh inset pass in case the view was already attached when the listener was
        // set.
        ViewCompat.requestApplyInsets(rootView)
    }

    /**
     * Agent headers collapse by agent id while other group headers collapse by group key; both go
     * through toggleGroupCollapsed.
     */
    private fun initList() {
        val callbacks = object : AccioWorkHomeAdapter.Callbacks {
            override fun onHeaderClick(agent: AgentVO) {
                vm.toggleGroupCollapsed(agent.id)
            }

            override fun onPlusClick(agent: AgentVO) {
                sidebarTracking.trackAddTaskClick("agent_add", agent.id)
                openHomeWithAgent(agent.id)
            }

            override fun onPlusClickForProject(groupKey: String, defaultAgentId: String?) {
                // A project with no default agent falls back to the first installed agent; with
                // neither, the click does nothing and is not tracked.
                val agentId = defaultAgentId ?: vm.firstInstalledAgentId() ?: return
                sidebarTracking.trackAddTaskClick("project_add", agentId)
                openHomeWithAgent(agentId)
            }

            override fun onShowMoreClick(groupKey: String, isShowLess: Boolean) {
                vm.onShowMoreToggle(groupKey, isShowLess)
            }

            override fun onLoadMoreRetryClick() {
                vm.refreshAll()
            }

            override fun onGroupHeaderClick(groupKey: String) {
                vm.toggleGroupCollapsed(groupKey)
            }

            override fun onTaskClick(task: ConversationVO) {
                sidebarTracking.trackTaskClick(task.id, task.agentId, vm.groupByFlow.value.key)
                jumpToAIChatHistory(task)
            }

            override fun onPinClick(task: ConversationVO) {
                vm.clearSelectedId(task.id)
            }
        }
        adapter = AccioWorkHomeAdapter(callbacks, true)
        rvChatHistory.layoutManager = LinearLayoutManager(requireContext())
        // The intro header is moved out of the layout into the list so it scrolls with the history
        val scrollingIntro = requireView().findViewById<View>(R.id.sidebar_scrolling_intro)
        (scrollingIntro.parent as ViewGroup).removeView(scrollingIntro)
        // RecyclerView requires its own LayoutParams type on item views, so the params copied from
        // the old parent are replaced.
        scrollingIntro.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The intro sits at position 0 ahead of the history rows, so scrolling to position 0 also
        // reveals the intro.
        rvChatHistory.adapter = ConcatAdapter(IntroAdapter(scrollingIntro), adapter)
        // With no item animator, full list replacements such as the reset on scroll-to-top appear
        // at once.
        rvChatHistory.itemAnimator = null
        // The guest empty-state height depends on both the list's and the intro's size, so a
        // layout change of either recomputes it.
        val updateEmptyStateHeight = Runnable { updateGuestEmptyStateHeight() }
        rvChatHistory.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateEmptyStateHeight.run()
        }
        scrollingIntro.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateEmptyStateHeight.run()
        }
        rvChatHistory.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Any user drag cancels a pending scroll to the top so an incoming list update
                // does not move the list under the finger.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    pendingScrollToTop = false
                }
            }
        })
    }

    /**
     * Rows are shown only when signed in and at least one row is neither Empty nor EmptyTasks;
     * otherwise the list gets an empty list and the empty-state view appears. Example: a signed-in
     * list of just [Empty] shows the "no tasks" hint.
     */
    private fun observeVm() {
        vm.rowItems.observe(viewLifecycleOwner) { items ->
            if (!isAdded) return@observe
            val shouldShowHistoryRows = MemberInterface.getInstance().isLoggedIn() && items.any {
                it !is AccioWorkHomeAdapter.RowItem.Empty &&
                        it !is AccioWorkHomeAdapter.RowItem.EmptyTasks
            }
            if (shouldShowHistoryRows) {
                hideEmptyState()
            } else {
                showEmptyState()
            }
            val rowsToSubmit = if (shouldShowHistoryRows) items else emptyList()
            if (pendingScrollToTop) {
                pendingScrollToTop = false
                // Submitting null first drops the old list so the new one is applied without
                // diffing, and the scroll in the commit callback runs once the rows are in place;
                // a non-linear layout manager falls back to scrollToPosition.
                adapter.submitList(null)
                adapter.submitList(rowsToSubmit) {
                    (rvChatHistory.layoutManager as? LinearLayoutManager)
                        ?.scrollToPositionWithOffset(0, 0)
                        ?: rvChatHistory.scrollToPosition(0)
                }
            } else {
                adapter.submitList(rowsToSubmit)
            }
            rvChatHistory.visibility = View.VISIBLE
        }
        // The value is a string resource id shown as a toast and then cleared, so a re-observing
        // view does not show it again.
        vm.scrollTarget.observe(viewLifecycleOwner) { strRes ->
            if (strRes != null && isAdded) {
                AccioDPLToast.showText(requireContext(), getString(strRes))
                vm.clearScrollTarget()
            }
        }
        // Every session emission refreshes the subtitle and the card.
        viewLifecycleOwner.lifecycleScope.launch {
            AccioWorkRuntime.instance.sessionStateFlow.collect {
                if (!isAdded) return@collect
                updateSpaceSubtitle()
                refreshSubscriptionCard("sidebar.sessionState")
            }
        }

        // This collector reacts only when the derived subscription context changes; it may overlap
        // with the one above, and the request id keeps only the later refresh's answers.
        viewLifecycleOwner.lifecycleScope.launch {
            AccioWorkRuntime.instance.sessionStateFlow
                .map { AppSpaceSubscriptionContext.fromState(it) }
                .distinctUntilChanged()
                .collect {
                    if (!isAdded) return@collect
                    refreshSubscriptionCard("sidebar.spaceContext")
                }
        }
    }

    // endregion

    // region Actions

    /** Open aiChat page for a specific historical conversation. */
    private fun jumpToAIChatHistory(task: ConversationVO) {
        // openConversation returns the device name passed to the chat page; the option token may
        // be null, in which case its query parameter is left out.
        val deviceName = vm.openConversation(task)
        val optionToken = LinkTokenRegistry.issue(
            task.id,
            vm.linkFlow.value,
            task.conversationOptionId
        )
        val builder = Uri.Builder()
            .scheme("enalibaba")
            .authority("aiChat")
            .appendQueryParameter("conversationId", task.id)
        // Blank agent ids and names are left out of the query rather than sent empty.
        if (!task.agentId.isBlank()) {
            builder.appendQueryParameter("agentId", task.agentId)
        }
        if (!task.name.isBlank()) {
            builder.appendQueryParameter("title", task.name)
        }
        builder.appendQueryParameter("deviceName", deviceName)
            .appendQueryParameter("linkType", vm.linkTypeKey())
            .also { uriBuilder ->
                optionToken?.let { uriBuilder.appendQueryParameter("historyOptionToken", it) }
            }
        // The agent snapshot is added only when the view model still knows the task's agent; this
        // route does not close the sidebar.
        val uri = appendAgentSnapshot(builder, vm.findAgent(task.agentId)).build()
        RouteConfig.getInstance().getRouter().jumpPage(requireActivity(), uri.toString())
    }

    /**
     * Open aiChat page for a new conversation with selected agent.
     */
    private fun jumpToAIChatNewConversation(agentId: String, showAgentSwitcher: Boolean = false) {
        val deviceName = vm.addAgent(agentId)
        val selectedAgent = vm.findAgent(agentId)
        val builder = Uri.Builder()
            .scheme("enalibaba")
            .authority("aiChat")
            .appendQueryParameter("agentId", agentId)
            .appendQueryParameter("title", getString(R.string.work_new_task))
            .appendQueryParameter("deviceName", deviceName)
            .appendQueryParameter("linkType", vm.linkTypeKey())
        if (showAgentSwitcher) {
            builder.appendQueryParameter("showAgentSwitcher", "true")
        }
        val uri = appendAgentSnapshot(builder, selectedAgent).build()
        RouteConfig.getInstance().getRouter().jumpPage(requireActivity(), uri.toString())
        sidebarHost?.closeSidebar()
    }

    /**
     * A null agent returns the builder unchanged; each optional field is appended only when it is
     * non-null and not blank.
     */
    private fun appendAgentSnapshot(builder: Uri.Builder, agent: AgentVO?): Uri.Builder {
        if (agent != null) {
            AIChatRoute.appendAgentSnapshot(builder, agent)
            if (!agent.name.isBlank()) {
                builder.appendQueryParameter("agentName", agent.name)
            }
            agent.avatar?.takeIf { !it.isBlank() }?.let {
                builder.appendQueryParameter("agentAvatar", it)
            }
            agent.avatarUrl?.takeIf { !it.isBlank() }?.let {
                builder.appendQueryParameter("agentAvatarUrl", it)
            }
            agent.agentType?.takeUnless { it.isBlank() }?.let {
                builder.appendQueryParameter("agentType", it)
            }
        }
        return builder
    }

    /**
     * Blank ids are ignored; the agent is stored in the view model before the host opens home so
     * the home screen can pick it up.
     */
    private fun openHomeWithAgent(agentId: String) {
        if (!agentId.isBlank()) {
            vm.selectAgentForHome(agentId)
            sidebarHost?.openHome()
        }
    }

    private fun onNewChatClick() {
        if (requireSidebarLogin("sidebarNewTask")) return
        sidebarHost?.openHome()
    }

    /**
     * Returns true after starting login, so callers must stop; false means the user is already
     * signed in and the action may continue.
     */
    private fun requireSidebarLogin(scene: String): Boolean {
        if (MemberInterface.getInstance().isLoggedIn()) return false
        signInWithScene(scene)
        return true
    }

    /**
     * The scene string travels to the login flow under the "scene" key.
     */
    private fun signInWithScene(scene: String) {
        val options = Bundle().apply {
            putString("scene", scene)
        }
        MemberInterface.getInstance().startLogin(options)
    }

    private fun showGroupByPopup(anchor: View) {
        // Project grouping is hidden on the VPS link; the PC link offers all modes.
        val disabledModes: Set<SidebarGroupBy> = if (vm.linkFlow.value == RcLinkType.VPS) {
            setOf(SidebarGroupBy.PROJECT)
        } else {
            emptySet()
        }
        // Choosing the mode already active does nothing; otherwise tracking, the scroll-to-top
        // flag, the view model and the title are updated in that order.
        HomeSettingsPopup(
            requireContext(),
            currentGroupBy = vm.groupByFlow.value,
            onGroupByChanged = { groupBy ->
                if (vm.groupByFlow.value == groupBy) return@HomeSettingsPopup
                sidebarTracking.trackGroupByChange(groupBy.key, vm.linkFlow.value.name)
                pendingScrollToTop = true
                vm.setGroupBy(groupBy)
                updateSectionTitle(groupBy)
            },
            showDeviceManagement = false,
            hiddenGroupBys = disabledModes
        ).show(anchor)
    }

    private fun hideEmptyState() {
        if (!isAdded) return
        llEmptyState.visibility = View.GONE
    }

    /**
     * The hint text depends on login state: signed-in users see "no tasks", guests a sign-in
     * prompt.
     */
    private fun showEmptyState() {
        if (!isAdded) return
        val loggedIn = MemberInterface.getInstance().isLoggedIn()
        tvEmptyHint.text = getString(
            if (loggedIn) {
                R.string.work_sidebar_no_tasks
            } else {
                R.string.work_sidebar_sign_in_view_task_history
            }
        )
        llEmptyState.visibility = View.VISIBLE
    }

    /**
     * Holds exactly one item and hands back the same intro view every time; binding does nothing
     * because the intro content is static.
     */
    private class IntroAdapter(private val introView: View) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return IntroViewHolder(introView)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        }

        private class IntroViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }

    /**
     * Skips until the list has been measured. Signed-in users get a fixed 180dp; guests get
     * whatever list height is left after the other content in the empty state's parent, never less
     * than 180dp. Example: density 2 gives 360px; list 1600px, parent 1000px and empty state 400px
     * leave 1600 − 600 = 1000px.
     */
    private fun updateGuestEmptyStateHeight() {
        if (!isAdded || rvChatHistory.height <= 0) return
        val contentHost = llEmptyState.parent as View
        val minHeightPx = (180 * resources.displayMetrics.density).toInt()
        val visibleHeight = if (MemberInterface.getInstance().isLoggedIn()) {
            minHeightPx
        } else {
            maxOf(
                minHeightPx,
                rvChatHistory.height - (contentHost.height - llEmptyState.height)
            )
        }
        // Params change only when the height differs, since this runs from layout listeners and an
        // unconditional update would keep requesting layout.
        if (llEmptyState.layoutParams.height != visibleHeight) {
            llEmptyState.updateLayoutParams<ViewGroup.LayoutParams> { height = visibleHeight }
        }
    }

    private fun updateLayoutForLoginState(isLoggedIn: Boolean) {
        // Guests get the bottom sign-in bar and no section title; the new-task and messages
        // entries stay visible for everyone.
        llSignInBottom.visibility = if (isLoggedIn) View.GONE else View.VISIBLE
        (tvSectionTitle.parent as View).visibility =
            if (isLoggedIn) View.VISIBLE else View.GONE
        llNewChat.visibility = View.VISIBLE
        (llNewChat.parent as ViewGroup).apply {
            visibility = View.VISIBLE
            // The messages entry gets a 2dp top margin, converted with the screen density.
            findViewById<View>(R.id.ll_sidebar_messages)?.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin = (2 * resources.displayMetrics.density).toInt()
            }
        }
        ivUserAvatarUnlogin.setImageResource(
            if (isLoggedIn) R.drawable.ic_avatar_default else R.drawable.work_sidebar_guest_account
        )

        val iconEmpty = llEmptyState.findViewById<ImageView>(R.id.iv_sidebar_empty_icon)
        iconEmpty.setImageResource(
            if (isLoggedIn) R.drawable.ic_empty_chat_v2 else R.drawable.work_sidebar_history
        )
        // The empty-state icon is 28dp for signed-in users and 20dp for guests, converted with the
        // screen density.
        val sizePx = ((if (isLoggedIn) 28 else 20) * resources.displayMetrics.density).toInt()
        iconEmpty.updateLayoutParams<ViewGroup.LayoutParams> {
            width = sizePx
            height = sizePx
        }
        llEmptyState.isClickable = !isLoggedIn
        // Posted so the height is computed after the visibility changes above have been laid out.
        llEmptyState.post { updateGuestEmptyStateHeight() }
        view?.findViewById<SidebarHistoryLayout>(R.id.sidebar_history_layout)
            ?.setNewTaskVisible(isLoggedIn)
        // The card stays visible only when signed in, the feature flag is on, and the displayed
        // context still matches the current session and account.
        val shouldShowSubscriptionCard = displayedSubscriptionContext
            ?.isActiveFor(AccioWorkRuntime.instance.sessionStateFlow.value, MemberInterface.getInstance().getCurrentAccountId()) == true
        subscriptionCard?.visibility = if (
            isLoggedIn && isSubscriptionEnabled() && shouldShowSubscriptionCard
        ) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Reads the remote flag by reflection: getInstance, then getConfig with namespace
     * "subscription", key "enable" and default "true". The result is true only when the value
     * equals "true"; any failure in the lookup also yields true.
     */
    internal fun isSubscriptionEnabled(): Boolean {
        return runCatching {
            val orangeConfig = OrangeConfig::class.java
                .getMethod("getInstance")
                .invoke(null)
            OrangeConfig::class.java
                .getMethod("getConfig", String::class.java, String::class.java, String::class.java)
                .invoke(orangeConfig, "subscription", "enable", "true") == "true"
        }.getOrDefault(true)
    }

    /**
     * Runs in two phases. First it shows any stored payload for the account's context or hides the
     * card. Then, for an active user context, it asks the member SDK for membership info; the call
     * with false is made only when the card does not already show activeContext, and the call with
     * true is made every time this point is reached.
     */
    internal fun refreshSubscriptionCard(source: String) {
        // The id is bumped before the early returns, so even a refresh that stops here invalidates
        // replies to earlier requests.
        val requestId = ++subscriptionRequestId
        if (!isAdded || subscriptionCard == null) return
        val member = MemberInterface.getInstance()
        val authContext = AccioWorkRuntime.instance.sessionStateFlow.value
        val activeContext = AppSpaceSubscriptionContext.fromState(authContext)
        val isActiveUserContext =
            member.isLoggedIn() && isSubscriptionEnabled() &&
                activeContext.isActiveFor(authContext, member.getCurrentAccountId())
        val context = if (member.isLoggedIn() && isSubscriptionEnabled()) {
            AppSpaceSubscriptionContext.fromAccount(member.getCurrentAccountId(), authContext)
        } else {
            null
        }
        if (context == null) {
            displayedSubscriptionContext = null
            subscriptionCard?.visibility = View.GONE
            return
        }

        // A stored payload is loaded only when the context differs from what is shown, so repeated
        // refreshes for the same context do not re-read storage.
        if (displayedSubscriptionContext != context) {
            val cached = context.loadPayload(requireContext())
            if (cached != null) {
                displayedSubscriptionContext = context
                updateSubscriptionCardViews(cached, context.teamId != null)
                subscriptionCard?.visibility = View.VISIBLE
            } else {
                displayedSubscriptionContext = null
                subscriptionCard?.visibility = View.GONE
            }
        }
        if (!isActiveUserContext) return

        // True when the card already shows this exact context, in which case the call with false
        // is skipped.
        val hasCachedPayload = displayedSubscriptionContext == activeContext
        val hostView = view ?: return
        val scope = viewLifecycleOwner.lifecycleScope
        val cacheCallback = object : MemberInterface.MembershipInfoCallback {
            override fun onSuccess(payload: MembershipInfo?) {
                if (payload == null) return
                // This callback checks only that the view and request are still current before
                // painting.
                if (isAdded && view === hostView && subscriptionRequestId == requestId) {
                    displayedSubscriptionContext = activeContext
                    updateSubscriptionCardViews(payload, activeContext.teamId != null)
                    subscriptionCard?.visibility = View.VISIBLE
                }
            }

            override fun onError(errorCode: String?, errorMsg: String?) {}
        }
        val refreshCallback = object : MemberInterface.MembershipInfoCallback {
            override fun onSuccess(payload: MembershipInfo?) {
                // Before painting, the reply is checked against the live state: login, account id
                // and the session's current context must all still match, or the reply is dropped.
                if (payload == null ||
                    !isAdded ||
                    view !== hostView ||
                    subscriptionRequestId != requestId ||
                    member.isLoggedIn().not() ||
                    member.getCurrentAccountId() != activeContext.accountId ||
                    AppSpaceSubscriptionContext.fromState(AccioWorkRuntime.instance.sessionStateFlow.value) != activeContext
                ) return
                displayedSubscriptionContext = activeContext
                updateSubscriptionCardViews(payload, activeContext.teamId != null)
                subscriptionCard?.visibility = View.VISIBLE
            }

            override fun onError(errorCode: String?, errorMsg: String?) {
                if (!isAdded ||
                    view !== hostView ||
                    subscriptionRequestId != requestId ||
                    member.isLoggedIn().not() ||
                    member.getCurrentAccountId() != activeContext.accountId ||
                    AppSpaceSubscriptionContext.fromState(AccioWorkRuntime.instance.sessionStateFlow.value) != activeContext
                ) return
                // Launched on the view lifecycle scope captured above, so it is cancelled with the
                // view. The card is hidden only when there is no stored payload and the shown one
                // cannot stay; an owner-team card stays only when it supports upgrade.
                scope.launch {
                    val hasFreshPayload = activeContext.loadPayload(hostView.context) != null
                    val canShowExistingPayload = displayedSubscriptionContext == activeContext &&
                        (!activeContext.isOwnerTeam || subscriptionSupportsUpgrade)
                    if (isActive &&
                        view === hostView &&
                        !hasFreshPayload &&
                        !canShowExistingPayload
                    ) {
                        subscriptionCard?.visibility = View.GONE
                        subscriptionSupportsUpgrade = false
                        displayedSubscriptionContext = null
                    }
                }
            }
        }
        // Team contexts query team membership by team id; personal contexts use the account's own
        // membership.
        if (activeContext.teamId != null) {
            if (!hasCachedPayload) {
                member.getTeamMembershipInfo(activeContext.teamId, false, cacheCallback)
            }
            member.getTeamMembershipInfo(activeContext.teamId, true, refreshCallback)
        } else {
            if (!hasCachedPayload) {
                member.getMembershipInfo(false, cacheCallback)
            }
            member.getMembershipInfo(true, refreshCallback)
        }
    }

    internal fun refreshUnreadBadge() {
        view?.findViewById<View>(R.id.ll_sidebar_video_tutorials)?.visibility =
            if (SidebarVideoTutorials.hasTutorialUrl()) View.VISIBLE else View.GONE
        // Counts come from the host and default to 0 without one. Example: 150 unread messages
        // show as "99+", 7 shows "7", and 0 hides the badge.
        val unreadCount = sidebarHost?.sidebarUnreadBadgeCount() ?: 0
        messagesBadge?.let { badge ->
            badge.visibility = if (unreadCount > 0) View.VISIBLE else View.GONE
            if (unreadCount > 0) {
                badge.text = if (unreadCount > 99) "99+" else unreadCount.toString()
            }
        }
        // The tutorials entry and its dot are re-read here, so this method also follows
        // tutorial-state changes.
        videoTutorialsDot?.visibility = if (SidebarVideoTutorials.shouldShowTutorial()) View.VISIBLE else View.GONE
        val notificationUnreadCount = sidebarHost?.sidebarNotificationUnreadCount() ?: 0
        viewNotificationsRedPoint.visibility = if (notificationUnreadCount > 0) View.VISIBLE else View.GONE
    }

    /**
     * The selected tab gets the selected background, 2dp elevation and the primary text color; the
     * other tab loses its background (resource 0) and elevation and turns gray.
     */
    private fun updateTabUI(linkType: RcLinkType) {
        val isVps = linkType == RcLinkType.VPS
        val density = resources.displayMetrics.density
        val white = ContextCompat.getColor(requireContext(), R.color.work_on_primary)
        val gray = ContextCompat.getColor(requireContext(), R.color.work_on_secondary)

        flTabCloud.setBackgroundResource(
            if (isVps) R.drawable.bg_sidebar_tab_selected else 0
        )
        flTabCloud.elevation = if (isVps) 2 * density else 0f
        tvTabCloud.setTextColor(if (isVps) white else gray)
        ivTabCloudIcon.setColorFilter(if (isVps) white else gray)

        flTabLocal.setBackgroundResource(
            if (!isVps) R.drawable.bg_sidebar_tab_selected else 0
        )
        flTabLocal.elevation = if (!isVps) 2 * density else 0f
        tvTabLocal.setTextColor(if (isVps) gray else white)
        ivTabLocalIcon.setColorFilter(if (isVps) gray else white)
    }

    private fun updateSectionTitle(groupBy: SidebarGroupBy) {
        // The when covers every SidebarGroupBy value, so adding a mode requires a new title here.
        tvSectionTitle.text = when (groupBy) {
            SidebarGroupBy.AGENT -> getString(R.string.work_sidebar_section_agent_tasks)
            SidebarGroupBy.DATE -> getString(R.string.work_sidebar_section_date_tasks)
            SidebarGroupBy.PROJECT -> getString(R.string.work_sidebar_section_project_tasks)
        }
    }

    /**
     * Lets the host push account changes that do not come through the auth listener.
     */
    fun onAccountStateChanged() {
        if (!isAdded) return
        refreshUserInfo()
        refreshSubscriptionCard("sidebar.accountStateChanged")
    }

    /**
     * Team spaces show the member's own available credits; personal spaces ask the member SDK to
     * derive them from the payload.
     */
    internal fun updateSubscriptionCardViews(cachedStatus: MembershipInfo, isTeamSpace: Boolean) {
        if (!isAdded) return
        val agentCredits = if (isTeamSpace) {
            cachedStatus.memberAvailableCredits
        } else {
            MemberInterface.getInstance().getAvailableCredits(cachedStatus)
        }
        // Stored before the visibility update because updateSubscriptionUpgradeVisibility reads
        // it.
        subscriptionSupportsUpgrade = cachedStatus.subscription?.supportUpgrade == true
        updateSubscriptionUpgradeVisibility()
        cachedStatus.subscription?.let { sub ->
            tvPlanName?.text = sub.planName?.toString().orEmpty()
            val upgradeBtnText = cachedStatus.upgradeBtnText
            // An empty or missing button text from the server falls back to the local upgrade
            // string.
            btnUpgrade?.text = upgradeBtnText?.ifEmpty { null }
                ?: getString(R.string.work_subscription_upgrade)
        }
        if (MemberInterface.getInstance().isAccioCreditsEnabled()) {
            llAgentTasksLegacy?.visibility = View.GONE
            llCreditsNew?.visibility = View.VISIBLE
            tvAgentCreditQuota?.text = agentCredits.toString()
        } else {
            llAgentTasksLegacy?.visibility = View.VISIBLE
            llCreditsNew?.visibility = View.GONE
            tvAgentQuota?.text = agentCredits.toString()
        }
    }

    /**
     * Upgrade shows only when the displayed context matches the live session, the plan supports
     * upgrade, and the space is personal or the user owns the current team workspace.
     */
    internal fun updateSubscriptionUpgradeVisibility() {
        val activeContext = displayedSubscriptionContext?.isActiveFor(
            AccioWorkRuntime.instance.sessionStateFlow.value,
            MemberInterface.getInstance().getCurrentAccountId()
        ) == true
        val isOwnerTeamWorkspace = AccioWorkRuntime.instance.currentWorkspace?.role == SpaceRole.OWNER
        val shouldShowUpgrade = activeContext &&
            subscriptionSupportsUpgrade &&
            (displayedSubscriptionContext?.teamId == null || isOwnerTeamWorkspace)
        btnUpgrade?.visibility = if (shouldShowUpgrade) View.VISIBLE else View.GONE
    }

    /**
     * The subtitle shows only when signed in and either in a team space or in a team that has
     * members. Example: an owner in a team space sees the team label followed by " · " and the
     * owner label; a non-owner in a personal space sees only the personal label.
     */
    internal fun updateSpaceSubtitle() {
        val currentSpace = AccioWorkRuntime.instance.currentWorkspace
        val isTeamSpace = currentSpace?.isTeamSpace == true
        val state = AccioWorkRuntime.instance.sessionStateFlow.value
        val hasTeamAccess = state.hasTeam && state.teamMembers.isNotEmpty()
        val shouldShowSubtitle = MemberInterface.getInstance().isLoggedIn() && (isTeamSpace || hasTeamAccess)
        tvSpaceSubtitle.visibility = if (shouldShowSubtitle) View.VISIBLE else View.GONE
        tvSpaceSubtitle.text = if (shouldShowSubtitle) {
            buildString {
                append(
                    getString(
                        if (isTeamSpace) {
                            R.string.work_sidebar_team_space
                        } else {
                            R.string.work_space_personal_label
                        }
                    )
                )
                val roleLabel = when (currentSpace?.role) {
                    SpaceRole.OWNER -> R.string.work_space_role_owner
                    else -> null
                }
                roleLabel?.let {
                    append(" · ")
                    append(getString(it))
                }
            }
        } else {
            ""
        }
    }

    // endregion

    // region User info

    private val nameUpdatedReceiver = object : BroadcastReceiver() {
        // Registered from onCreate to onDestroy, so it checks isAdded before touching views.
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == ACTION_USER_NAME_UPDATED && isAdded) {
                refreshUserInfo()
            }
        }
    }

    /**
     * Layout and subtitle are updated for both states first; guests then get the signed-out header
     * and empty state.
     */
    private fun refreshUserInfo() {
        val loggedIn = MemberInterface.getInstance().isLoggedIn()
        updateLayoutForLoginState(loggedIn)
        updateSpaceSubtitle()
        if (!loggedIn) {
            if (!isAdded) return
            llUserInfo.visibility = View.GONE
            tvSignIn.visibility = View.VISIBLE
            ivUserAvatarUnlogin.visibility = View.VISIBLE
            ivUserAvatarLogin.visibility = View.GONE
            tvAvatarName.visibility = View.GONE
            showEmptyState()
            return
        }

        val member = MemberInterface.getInstance()
        val requestAccoundId = member.getCurrentAccountId()
        // Renders at once from the account info the SDK already has, then again when the async
        // fetch returns.
        renderUserInfo(member, member.getAccioAccountInfo(false))
        member.getAccioAccountInfoAsync(false, object : AccioAccountInfoCallback {
            override fun onError(errorCode: String?, errorMessage: String?) {
                Logger.error(TAG, "getAccioAccountInfoAsync failed: $errorMessage")
            }

            override fun onSuccess(accountInfo: AccioAccountInfo?) {
                // The async reply is dropped if the user signed out or switched accounts since the
                // request was made.
                if (!isAdded || !member.isLoggedIn() || member.getCurrentAccountId() != requestAccoundId) return
                renderUserInfo(member, accountInfo)
            }
        })
    }

    /**
     * Returns without changing anything when there is no non-blank account id.
     */
    private fun renderUserInfo(member: MemberInterface, accioAccountInfo: AccioAccountInfo?) {
        if (!isAdded) return
        val legacyAccountInfo = member.getAccountInfo()
        val accountId = member.getCurrentAccountId()
            ?.takeUnless { it.isBlank() }
            ?: return
        val prefs = requireContext().getSharedPreferences(
            "accio_work_sidebar_account",
            android.content.Context.MODE_PRIVATE
        )
        // Display name cached per account
        val prefKey = "name.${accountId.length}.$accountId"
        // The key carries the account id's length as a prefix, e.g. account "u42" uses
        // "name.3.u42"; a missing entry reads as an empty string.
        val cachedDisplayName = prefs.getString(prefKey, "").orEmpty()
        // Precedence: a non-blank nickname, then the cached name, passed with the login id to the
        // formatter, and finally the default username string when the result is empty.
        val userName = accioAccountInfo?.nickName
            ?.takeUnless { it.isBlank() }
            ?: cachedDisplayName
        val displayName = NicknameFormatter.nickOrFallback(
            userName,
            legacyAccountInfo?.loginId.orEmpty()
        ).ifEmpty { getString(R.string.work_sidebar_default_username) }
        // With a nickname the result is always cached; without one it is cached only when a login
        // id exists, so a bare default name does not overwrite the stored entry.
        if (accioAccountInfo?.nickName.isNullOrBlank()) {
            if (!legacyAccountInfo?.loginId.isNullOrBlank()) {
                prefs.edit().putString(prefKey, displayName).apply()
            }
        } else {
            prefs.edit().putString(prefKey, displayName).apply()
        }

        llUserInfo.visibility = View.VISIBLE
        tvSignIn.visibility = View.GONE
        ivUserAvatarUnlogin.visibility = View.GONE
        tvUserName.text = displayName

        // The image avatar is never shown; a non-empty initial is drawn as text, otherwise the
        // default avatar image is shown.
        ivUserAvatarLogin.visibility = View.GONE
        val avatarChar = buildAvatarInitial(displayName)
        if (avatarChar.isNotEmpty()) {
            ivUserAvatarUnlogin.visibility = View.GONE
            tvAvatarName.visibility = View.VISIBLE
            tvAvatarName.text = avatarChar
        } else {
            ivUserAvatarUnlogin.visibility = View.VISIBLE
            tvAvatarName.visibility = View.GONE
        }
    }

    private fun buildAvatarInitial(displayName: String): String {
        return NicknameFormatter.formatDisplayName(displayName)
    }

    /**
     * TAG labels log lines; the action string identifies user-name updates on the app-wide local
     * broadcast manager.
     */
    companion object {
        private const val TAG = "AccioWork-SidebarFragment"
        private const val ACTION_USER_NAME_UPDATED = "com.galnetra.android.intent.action.USER_NAME_UPDATED"
    }

    // endregion
}
