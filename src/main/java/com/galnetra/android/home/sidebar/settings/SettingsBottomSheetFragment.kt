/*
 * Shows the app's settings screen as a full-height bottom sheet that the user can drag down to
 * dismiss. In onViewCreated it binds every row, wires the click handlers and renders a first pass.
 * In onResume it refreshes the account area, setting values and the subscription card. onStart
 * configures the window, the drag behaviour and the navigation-bar insets each time the sheet
 * becomes visible. The subscription card is filled asynchronously. A per-request counter and an
 * (account id, space id) scope stop late or mismatched responses from reaching the card. Receivers
 * and callbacks registered in onCreate are removed in onDestroy. View references bound in
 * onViewCreated are partly cleared in onDestroyView.
 */
package com.galnetra.android.home.sidebar.settings

import android.alibaba.member.base.AccioAccountInfoCallback
import android.alibaba.member.base.MemberInterface
import android.alibaba.member.sdk.pojo.AccioAccountInfo
import android.alibaba.support.analytics.UTPageTrackInfo
import android.alibaba.track.base.BusinessTrackInterface
import android.alibaba.track.base.UTBaseContext
import android.alibaba.track.base.model.TrackPageInfo
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.nirvana.core.async.TaskFactory
import android.nirvana.core.bus.route.RouteConfig
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.galnetra.android.app.R
import com.galnetra.android.dialog.AccioConfirmDialog
import com.galnetra.android.home.settings.AppearanceActivity
import com.galnetra.android.home.settings.commerce.CommerceSettings
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.intl.android.header.utils.ScreenUtils
import com.alibaba.intl.android.i18n.base.LanguageInterface
import com.alibaba.intl.android.mtop.MtopClient
import com.alibaba.intl.android.notification.NotificationUtil
import com.alibaba.intl.android.toggle.DPLSwitch
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.taobao.orange.OrangeConfig
import java.net.URLEncoder
import java.util.Locale
import unnamed.AppInfoUtils
import unnamed.CommerceTracker
import unnamed.DeviceUtils
import unnamed.EventTracker
import unnamed.FontManager
import unnamed.Logger5
import unnamed.MembershipInfo
import unnamed.MultiClickChecker
import unnamed.ConnectivityUtils
import unnamed.PreferenceHelper
import unnamed.ThemeUtils
import unnamed.UserNameBroadcast

/**
 * Settings entry presented as a bottom sheet with drag-to-dismiss.
 */
class SettingsBottomSheetFragment : BottomSheetDialogFragment(), UTBaseContext {
    /**
     * Sign-out confirmation dialog. It is built on the first sign-out click, reused on later
     * clicks, and set back to null by dismissDialog so the next click builds a fresh one.
     */
    private var confirmDialog: AccioConfirmDialog? = null
    /**
     * Evaluated once on first access. It picks the subscription-management path in
     * onSubscriptionClick and is not re-read afterwards.
     */
    private val isCnApp by lazy { SourcingBase.getInstance().runtimeContext.isAccioCnApp }
    private val isIntlApp by lazy { SourcingBase.getInstance().runtimeContext.isAccioIntlApp }
    private var tvVersion: TextView? = null
    /**
     * Loading dialog shown during sign-out. It is created lazily by showDialogWorking and set to
     * null by dismissDialog.
     */
    private var mDialog: Dialog? = null
    /**
     * Kept so onDestroyView can detach the same callback instance that setupDragBehavior added to
     * the BottomSheetBehavior.
     */
    private var bottomSheetCallback: BottomSheetBehavior.BottomSheetCallback? = null
    private var scrollView: ScrollView? = null
    private var switchNotifications: DPLSwitch? = null
    private var tvNotificationTips: TextView? = null
    private var dividerAppearance: View? = null
    private var ivAvatarUnlogin: ImageView? = null
    private var tvAvatarName: TextView? = null
    private var llAccountInfo: View? = null
    private var tvUserName: TextView? = null
    private var tvUserEmail: TextView? = null
    private var ivAccountArrow: ImageView? = null
    private var btnSignIn: Button? = null
    private var llSubscription: View? = null
    private var subscriptionCard: View? = null
    private var tvPlanName: TextView? = null
    private var btnPlanUpgrade: Button? = null
    private var tvCreditsLabel: TextView? = null
    private var tvCreditsValue: TextView? = null
    /**
     * The (account id, space id) pair whose plan the card currently shows. When a new request
     * targets a different pair, refreshSubscriptionCard hides the card until matching data
     * arrives.
     */
    private var displayedSubscriptionScope: Pair<String, String?>? = null
    /**
     * Incremented on every refreshSubscriptionCard call and in onDestroyView. A
     * SubscriptionCardCallback applies its result only if its captured id still equals this value,
     * so only the newest request can update the card.
     */
    private var subscriptionRequestId: Long = 0L
    /**
     * Created in findViews with this fragment and the sheet view. onDestroyView dismisses its
     * picker and drops it.
     */
    private var commerceSettings: CommerceSettings? = null
    private var llAccountSpace: View? = null
    private var tvAccountSpaceValue: TextView? = null
    private var llAppLanguage: View? = null
    private var tvAppLanguageValue: TextView? = null
    private var llAppearance: View? = null
    private var tvAppearanceValue: TextView? = null
    private var llNotifications: View? = null
    private var llAuthorizations: View? = null
    private var llContactUs: View? = null
    private var llJoinDiscord: View? = null
    private var llFeedback: View? = null
    private var llRateApp: View? = null
    private var viewRateAppDivider: View? = null
    private var llAboutAccio: View? = null
    private var btnSignOut: TextView? = null

    /**
     * Listens for name-change broadcasts on the local broadcast manager. It re-renders the account
     * area so a renamed user appears without reopening the sheet.
     */
    private val nameUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The receiver lives from onCreate to onDestroy, which is longer than the view.
            // isAdded filters out deliveries after the fragment is detached, and the nullable view
            // fields make the render calls no-ops when no view is bound.
            if (UserNameBroadcast.isUserNameUpdated(intent) && isAdded) {
                refreshUserArea()
            }
        }
    }

    override fun getPageInfo(): TrackPageInfo {
        return pageTrackInfo
    }

    override fun getTheme(): Int = R.style.SettingsBottomSheetDialog

    override fun isAnalyticsPage(): Boolean = true

    /**
     * Registers the name receiver and the subscription result callback here, paired with their
     * removal in onDestroy. Both therefore stay active while the view is torn down and recreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the application context so registration and unregistration go through the same
        // LocalBroadcastManager instance whether or not an activity is attached.
        LocalBroadcastManager.getInstance(SourcingBase.getInstance().applicationContext)
            .registerReceiver(nameUpdatedReceiver, UserNameBroadcast.createIntentFilter())
        MemberInterface.getInstance().addSubscriptionResultCallback(subscriptionResultCallbackImpl)
    }

    /**
     * Removes the callback and receiver in the reverse order of onCreate. Because
     * subscriptionResultCallbackImpl is lazy, the same instance that was added is the one removed.
     */
    override fun onDestroy() {
        MemberInterface.getInstance().removeSubscriptionResultCallback(subscriptionResultCallbackImpl)
        LocalBroadcastManager.getInstance(SourcingBase.getInstance().applicationContext).unregisterReceiver(nameUpdatedReceiver)
        super.onDestroy()
    }

    /**
     * Releases view-bound state before the view goes away. It closes the commerce picker and any
     * open dialogs, detaches the drag callback and clears the insets listener.
     */
    override fun onDestroyView() {
        commerceSettings?.dismissPicker()
        commerceSettings = null
        // Bumping the counter makes every in-flight SubscriptionCardCallback fail its requestId
        // check, so no response can write into the detached card fields cleared below.
        subscriptionRequestId++
        displayedSubscriptionScope = null
        subscriptionCard = null
        tvPlanName = null
        btnPlanUpgrade = null
        tvCreditsLabel = null
        tvCreditsValue = null
        dismissDialog()
        // Clean up BottomSheetBehavior callback
        val callback = bottomSheetCallback
        if (callback != null) {
            // The behaviour is attached to the parent of settings_container, the same view
            // setupDragBehavior used. The try block covers the case where that parent carries no
            // BottomSheetBehavior, because BottomSheetBehavior.from throws then.
            val bottomSheet = view?.findViewById<View>(R.id.settings_container)?.parent as? View
            bottomSheet?.let {
                try {
                    BottomSheetBehavior.from(it).removeBottomSheetCallback(callback)
                } catch (e: Exception) {
                    // Ignore
                }
            }
        }
        // Clean up window insets listener
        view?.findViewById<View>(R.id.settings_container)?.let { container ->
            ViewCompat.setOnApplyWindowInsetsListener(container, null)
        }
        super.onDestroyView()
    }

    /**
     * Safely dismiss loading dialog and confirm dialog.
     */
    private fun dismissDialog() {
        // Each dialog is dismissed only if showing, and any exception from dismissing is
        // swallowed.
        try {
            if (mDialog?.isShowing == true) {
                mDialog?.dismiss()
            }
            if (confirmDialog?.isShowing == true) {
                confirmDialog?.dismiss()
            }
        } catch (e: Exception) {
            // Ignore dismiss errors
        } finally {
            // References are cleared even when dismiss threw. The next sign-out click or loading
            // request then builds new dialogs instead of reusing ones that may belong to a dead
            // window.
            mDialog = null
            confirmDialog = null
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_settings_bottom_sheet, container, false)
    }

    /**
     * The init order matters. findViews must bind the fields first, because every later step reads
     * them through safe calls and would silently do nothing otherwise.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findViews(view)
        initCloseButton(view)
        initUserArea()
        initSubscriptionGroup()
        initSubscriptionCard()
        // This first load does not force a refresh, so cached subscription data can appear
        // immediately. onResume then issues a forced request, which supersedes this one through
        // the request id.
        refreshSubscriptionCard(forceRefresh = false)
        initCoreSettings()
        initHelpCommunityGroup()
        initSignOutAndVersion()
        initBackdoor(view)
    }

    /**
     * Binds every row and value view. It also creates CommerceSettings, so findViews must run
     * before any call that touches commerceSettings.
     */
    private fun findViews(view: View) {
        scrollView = view.findViewById(R.id.scroll_settings_content)
        ivAvatarUnlogin = view.findViewById(R.id.iv_user_avatar_unlogin)
        tvAvatarName = view.findViewById(R.id.tv_avatar_name)
        llAccountInfo = view.findViewById(R.id.ll_account_info)
        tvUserName = view.findViewById(R.id.tv_user_name)
        tvUserEmail = view.findViewById(R.id.tv_user_email)
        ivAccountArrow = view.findViewById(R.id.iv_account_arrow)
        btnSignIn = view.findViewById(R.id.bt_settings_login)
        llSubscription = view.findViewById(R.id.ll_subscription)
        subscriptionCard = view.findViewById(R.id.settings_subscription_card)
        tvPlanName = view.findViewById(R.id.settings_plan_name)
        btnPlanUpgrade = view.findViewById(R.id.settings_plan_upgrade)
        tvCreditsLabel = view.findViewById(R.id.settings_credits_label)
        tvCreditsValue = view.findViewById(R.id.settings_credits_value)
        llAccountSpace = view.findViewById(R.id.ll_account_space)
        tvAccountSpaceValue = view.findViewById(R.id.tv_account_space_value)
        commerceSettings = CommerceSettings(this, view)
        llAppLanguage = view.findViewById(R.id.ll_app_language)
        tvAppLanguageValue = view.findViewById(R.id.tv_app_language_value)
        llAppearance = view.findViewById(R.id.ll_appearance)
        dividerAppearance = view.findViewById(R.id.divider_appearance)
        tvAppearanceValue = view.findViewById(R.id.tv_appearance_value)
        llNotifications = view.findViewById(R.id.ll_notifications)
        switchNotifications = view.findViewById(R.id.switch_notifications)
        tvNotificationTips = view.findViewById(R.id.tv_notification_tips)
        llAuthorizations = view.findViewById(R.id.ll_authorizations)
        llContactUs = view.findViewById(R.id.ll_contact_us)
        // The invite row is shown only in the international app variant. Otherwise it is removed
        // from layout.
        llJoinDiscord = view.findViewById<View>(R.id.ll_join_discord).apply {
            visibility = if (isIntlApp) View.VISIBLE else View.GONE
        }
        llFeedback = view.findViewById(R.id.ll_feed_back)
        llRateApp = view.findViewById(R.id.ll_rate_this_app)
        viewRateAppDivider = view.findViewById(R.id.view_rate_this_app_divider)
        llAboutAccio = view.findViewById(R.id.ll_about_accio)
        btnSignOut = view.findViewById(R.id.btn_ma_sign_out)
        tvVersion = view.findViewById(R.id.tv_version_value)
    }

    private fun initCloseButton(view: View) {
        view.findViewById<View?>(R.id.iv_settings_close)?.setOnClickListener {
            dismiss()
        }
    }

    private fun initUserArea() {
        tvAvatarName?.typeface = FontManager.getBoldTypeface()
        tvUserName?.typeface = FontManager.getBoldTypeface()
        btnSignIn?.typeface = FontManager.getBoldTypeface()
        view?.findViewById<View>(R.id.fl_account_entry)?.setOnClickListener {
            onAccountEntryClick()
        }
        btnSignIn?.setOnClickListener {
            onAccountEntryClick()
        }
    }

    /**
     * A signed-in user is routed to the account page. Anyone else starts sign-in with scene "ma".
     * Each path sends its own tracking event.
     */
    private fun onAccountEntryClick() {
        val ctx = activity ?: return
        if (MemberInterface.getInstance().isLoggedIn()) {
            RouteConfig.getInstance().getRouter().jumpPage(ctx, "enalibaba://accioAccount")
            EventTracker.trackFuncClick(pageTrackInfo, "account")
            return
        }
        signInWithScene("ma")
        EventTracker.sendEvent(pageTrackInfo, ":::accio_setting.login_clk", null)
    }

    private fun signInWithScene(scene: String) {
        val bundle = Bundle()
        bundle.putString("scene", scene)
        MemberInterface.getInstance().signIn(bundle)
    }

    /**
     * The subscription row is shown unless the config value for subscription/enable is something
     * other than "true". A missing value defaults to "true", so the row is visible.
     */
    private fun initSubscriptionGroup() {
        llSubscription?.apply {
            visibility = if ("true" == OrangeConfig.getInstance().getConfig("subscription", "enable", "true")) {
                View.VISIBLE
            } else {
                View.GONE
            }
            setOnClickListener {
                onSubscriptionClick()
            }
        }
    }

    /**
     * Resolves where a subscription tap leads. Signed-out users go to sign-in. An active team
     * space goes straight to the subscription page. Otherwise cached membership info decides
     * between management and the subscription page.
     */
    private fun onSubscriptionClick() {
        EventTracker.trackFuncClick(pageTrackInfo, "subscription")
        val account = MemberInterface.getInstance()
        if (!account.isLoggedIn()) {
            signInWithScene("subscription")
            return
        }
        // A blank account id counts as no id, which skips the team-space check and falls through
        // to the membership lookup.
        val accountId = account.getAccountId()?.takeIf { it.isNotBlank() }
        if (accountId != null) {
            val prefs = context?.getSharedPreferences("accio_work_app_space", Context.MODE_PRIVATE)
            val activeSpaceId = prefs?.getString("active_space_$accountId", null)
            // Team spaces always open the subscription page directly
            if (activeSpaceId != null && activeSpaceId.startsWith("team:")) {
                activity?.let { account.openSubscriptionPage(it, "subscription") }
                return
            }
        }
        // Passes false so cached info may be used. Both callbacks return early if the fragment is
        // no longer added by the time the answer arrives.
        account.getSubscriptionInfo(false, object : MemberInterface.SubscriptionInfoCallback {
            override fun onSubscriptionInfoError(error: String?) {
                if (!isAdded) {
                    return
                }
                MemberInterface.getInstance().openSubscriptionPage(activity, "subscription")
            }

            override fun onSubscriptionInfoLoaded(info: MembershipInfo?) {
                if (!isAdded) {
                    return
                }
                // A paid user outside the CN variant gets subscription management. A null info, a
                // free user, or the CN variant all fall through to the subscription page. For
                // example, info with isFreeUser false in the international app leads to
                // management.
                if (info != null && !info.isFreeUser && !isCnApp) {
                    MemberInterface.getInstance().openSubscriptionManagement(context)
                    return
                }
                MemberInterface.getInstance().openSubscriptionPage(activity, "subscription")
            }
        })
    }

    /**
     * The card has two targets. The upgrade button opens the subscription page, and the rest of
     * the card opens the current-plan page. Both use the source tag "current_plan_card".
     */
    private fun initSubscriptionCard() {
        tvPlanName?.typeface = FontManager.getBoldTypeface()
        tvCreditsValue?.typeface = FontManager.getBoldTypeface()
        btnPlanUpgrade?.setOnClickListener {
            MemberInterface.getInstance().openSubscriptionPage(activity, "current_plan_card")
        }
        subscriptionCard?.setOnClickListener {
            activity?.let { MemberInterface.getInstance().openCurrentPlan(it, "current_plan_card") }
        }
    }

    /**
     * Wires the core rows and renders their current values. The account-space row is launched for
     * a result, and onActivityResult reacts when a workspace is chosen.
     */
    private fun initCoreSettings() {
        llAccountSpace?.setOnClickListener {
            val ctx = context ?: return@setOnClickListener
            // REQUEST_ACCOUNT_SPACE ties the result back to onActivityResult. The target activity
            // is named by class string, not by class reference.
            startActivityForResult(
                Intent().setClassName(ctx, "com.galnetra.work.space.AccioWorkSpaceActivity"),
                REQUEST_ACCOUNT_SPACE,
            )
        }
        llAppLanguage?.setOnClickListener {
            val ctx = context ?: return@setOnClickListener
            RouteConfig.getInstance().getRouter().jumpPage(ctx, "enalibaba://change_language")
        }
        llAppearance?.setOnClickListener {
            val ctx = context ?: return@setOnClickListener
            startActivity(Intent(ctx, AppearanceActivity::class.java))
        }
        // Opens the system notification permission screen. The switch is not toggled here;
        // onResume re-reads the system state when the user returns.
        llNotifications?.setOnClickListener {
            NotificationUtil.goSystemNotificationPermissionActivity(requireContext())
        }
        updateNotificationSwitch()
        initNotificationTips()
        llAuthorizations?.setOnClickListener {
            val ctx = context ?: return@setOnClickListener
            RouteConfig.getInstance().getRouter().jumpPage(ctx, "https://privacy.example/app-privacy/index.html")
            EventTracker.trackFuncClick(pageTrackInfo, "authorizations")
        }
        // refreshSettingsValues renders language, appearance and notification state.
        // updateLoginDependentVisibility then hides the commerce rows and sets sign-out
        // visibility.
        refreshSettingsValues()
        updateLoginDependentVisibility()
    }

    /**
     * Created lazily so that onCreate and onDestroy add and remove the very same object.
     */
    private val subscriptionResultCallbackImpl by lazy {
        SubscriptionResultCallbackImpl(this)
    }

    /**
     * Reacts only to successful subscriptions, by refreshing the card. Failure and cancel leave
     * the screen unchanged.
     */
    private class SubscriptionResultCallbackImpl(
        private val fragment: SettingsBottomSheetFragment,
    ) : MemberInterface.SubscriptionResultCallback {
        override fun onSubscriptionSuccess() {
            // The refresh is posted to the view, so it runs on the main thread. If no view exists
            // at that moment, nothing is posted and the next onResume refresh covers it.
            fragment.view?.post { fragment.refreshIfAdded() }
        }

        override fun onSubscriptionFailed(error: String?) {}

        override fun onSubscriptionCancel() {}

        private fun SettingsBottomSheetFragment.refreshIfAdded() {
            if (isAdded) {
                refreshSubscriptionCard()
            }
        }
    }

    /**
     * Returns early when detached, because the notification steps below call requireContext, which
     * throws without a context. The switch is updated before the tips because the tips read the
     * switch's checked state.
     */
    private fun refreshSettingsValues() {
        if (!isAdded) {
            return
        }
        tvAppLanguageValue?.let {
            tvAppLanguageValue?.text = LanguageInterface.getInstance().appLanguageSetting?.languageName
        }
        CommerceTracker.beforeAppearanceUpdate()
        updateAppearanceDisplay()
        CommerceTracker.beforeNotificationSwitchUpdate()
        updateNotificationSwitch()
        CommerceTracker.beforeNotificationTipsUpdate(requireContext())
        updateNotificationTips()
    }

    /**
     * Builds the tip text once. It substitutes the highlight string for the "{{0}}" placeholder
     * and colours that part. For example, with raw "Turn on {{0}} now" and highlight "alerts",
     * start is 8 and end is 14.
     */
    private fun initNotificationTips() {
        if (tvNotificationTips == null) return
        val rawText = getString(R.string.setting_notif_tips_content)
        val highlight = getString(R.string.setting_notif_tips_highlight)
        val text = rawText.replace("{{0}}", highlight)
        val spannable = SpannableString(text)
        val start = text.indexOf(highlight)
        val end = start + highlight.length
        // If the highlight is not found, indexOf returns -1 and the text is shown without a span.
        // The INCLUSIVE_EXCLUSIVE flag extends the colour to text inserted at the start but not at
        // the end.
        if (start >= 0 && end <= text.length) {
            spannable.setSpan(
                ForegroundColorSpan(-0x7800),
                start,
                end,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE,
            )
        }
        tvNotificationTips?.text = spannable
        updateNotificationTips()
    }

    /**
     * Renders twice. First it draws immediately from the cached account info, then again when the
     * async lookup returns. An error only logs, so the cached rendering stays on screen.
     */
    private fun refreshUserArea() {
        renderUserArea(MemberInterface.getInstance().getAccioAccountInfo(false))
        MemberInterface.getInstance().getAccioAccountInfoAsync(false, object : AccioAccountInfoCallback {
            override fun onSuccess(accountInfo: AccioAccountInfo?) {
                if (isAdded) {
                    renderUserArea(accountInfo)
                }
            }

            override fun onError(errorCode: String?, errorMessage: String?) {
                Logger5.warn(TAG, "getAccioAccountInfoAsync failed: $errorMessage")
            }
        })
    }

    /**
     * The signed-in layout is chosen by getAccountInfo being non-null, not by the passed info. The
     * passed info only supplies a preferred nickname and email. If the nickname is empty the login
     * id is used, and if the email is empty the account email is used.
     */
    private fun renderUserArea(accioAccountInfo: AccioAccountInfo?) {
        val accountInfo = MemberInterface.getInstance().getAccountInfo()
        if (accountInfo != null) {
            var nickName = ""
            var email = ""
            accioAccountInfo?.let {
                nickName = it.nickName?.trim()?.toString() ?: ""
                email = it.email ?: ""
            }
            // The nickname is trimmed before this emptiness check, so a whitespace-only nickname
            // also falls back to the login id.
            if (nickName.isEmpty() && !TextUtils.isEmpty(accountInfo.loginId)) {
                nickName = accountInfo.loginId ?: ""
            }
            val avatarInit = buildAvatarInitial(nickName)
            if (email.isEmpty() && !TextUtils.isEmpty(accountInfo.email)) {
                email = accountInfo.email ?: ""
            }
            ivAvatarUnlogin?.visibility = View.GONE
            tvAvatarName?.visibility = View.VISIBLE
            tvAvatarName?.text = avatarInit
            llAccountInfo?.visibility = View.VISIBLE
            tvUserName?.text = nickName
            tvUserEmail?.visibility = if (TextUtils.isEmpty(email)) View.GONE else View.VISIBLE
            tvUserEmail?.text = email
            btnSignIn?.visibility = View.GONE
            ivAccountArrow?.visibility = View.VISIBLE
        } else {
            ivAvatarUnlogin?.visibility = View.VISIBLE
            tvAvatarName?.visibility = View.GONE
            llAccountInfo?.visibility = View.GONE
            btnSignIn?.visibility = View.VISIBLE
            ivAccountArrow?.visibility = View.GONE
        }
    }

    /**
     * Takes the uppercase first letter of the first word and of the remainder after the first
     * space. For example, "jane doe smith" splits into "jane" and "doe smith", giving "JD".
     * "alice" gives "A", and " bob" gives "B" because the first part is empty.
     */
    private fun buildAvatarInitial(displayName: String): String {
        if (TextUtils.isEmpty(displayName)) {
            return ""
        }
        val subNameList = displayName.split(" ", limit = 2)
        var avatarInitial = ""
        if (subNameList.isNotEmpty() && subNameList[0].isNotEmpty()) {
            avatarInitial = subNameList[0].substring(0, 1).uppercase(Locale.ROOT)
        }
        if (subNameList.size > 1 && subNameList[1].isNotEmpty()) {
            avatarInitial += subNameList[1].substring(0, 1).uppercase(Locale.ROOT)
        }
        return avatarInitial
    }

    private fun initHelpCommunityGroup() {
        llContactUs?.setOnClickListener {
            onContactUsClick()
        }
        llJoinDiscord?.setOnClickListener {
            onJoinDiscordClick()
        }
        llFeedback?.setOnClickListener {
            onFeedbackClick()
        }
        llRateApp?.apply {
            // The rating row and its divider appear only when the config flag reads "true" and the
            // app is the international variant. The click listener is attached either way.
            if (OrangeConfig.getInstance().getConfig("rate_this_app_entry", "rate_app_show", "true") == "true" && isIntlApp) {
                visibility = View.VISIBLE
                viewRateAppDivider?.visibility = View.VISIBLE
            } else {
                visibility = View.GONE
                viewRateAppDivider?.visibility = View.GONE
            }
            setOnClickListener {
                onRateAppClick()
            }
        }
        llAboutAccio?.setOnClickListener {
            val ctx = activity ?: return@setOnClickListener
            EventTracker.trackFuncClick(pageTrackInfo, "about_accio")
            RouteConfig.getInstance().getRouter().jumpPage(ctx, "enalibaba://aboutAccio")
        }
    }

    /**
     * Signed-out users are sent to login. Otherwise it builds a chat URL with the current language
     * and currency, appends the session id when present, and opens it in the in-app web view.
     */
    private fun onContactUsClick() {
        val ctx = activity ?: return
        EventTracker.trackFuncClick(pageTrackInfo, "contact_us")
        if (!MemberInterface.getInstance().isLoggedIn()) {
            MemberInterface.getInstance().startLogin(ctx)
            return
        }
        val mtopRuntime = MtopClient.getMtopRuntime()
        val runtimeContext = SourcingBase.getInstance().runtimeContext
        // envMode 1 is the pre-release environment
        val isPreEnv = mtopRuntime?.let {
            it.envMode == 1
        } ?: false
        // Both the domain and the www or pre-www host prefix are chosen at click time. A change of
        // environment or app variant is therefore picked up without reopening the sheet.
        val domain = if (runtimeContext.isAccioCnApp) "assistant-cn.example" else "assistant.example"
        val prefix = if (isPreEnv) "pre-www." else "www."
        val robotUrl = "https://" + prefix + domain + "/bot/open-v2" +
            "?language=" + runtimeContext.currentLanguage +
            "&currency=" + runtimeContext.currentCurrency
        val sessionId = MemberInterface.getInstance().getSessionId()
        // When there is no session id, the sessionId parameter is left out entirely rather than
        // sent empty.
        val finalUrl = if (sessionId.isNullOrEmpty()) {
            robotUrl
        } else {
            "$robotUrl&sessionId=$sessionId"
        }
        try {
            // The full URL, including its own query string, is encoded so that it travels as the
            // single url parameter of the router link. Its '&' characters would otherwise split
            // into separate router parameters.
            val encodedUrl = URLEncoder.encode(finalUrl, "UTF-8")
            val encodedTitle = URLEncoder.encode(getString(R.string.customer_service_title), "UTF-8")

            val routeConfig = RouteConfig.getInstance().getRouter()
            routeConfig.jumpPage(ctx, "enalibaba://goToWebView?url=$encodedUrl&customTitle=$encodedTitle&disableMenu=true&showLoading=true")
        } catch (e: Exception) {
        }
    }

    private fun onJoinDiscordClick() {
        val ctx = activity ?: return
        EventTracker.trackFuncClick(pageTrackInfo, "join_discord")
        // The invite link comes from configuration with a built-in default. It is opened with a
        // plain VIEW intent, not through the in-app router.
        val discordUrl = OrangeConfig.getInstance().getConfig("accio_invite_url", "discord_url", "https://discord.gg/invite-code")
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(discordUrl)))
    }

    private fun onFeedbackClick() {
        val ctx = activity ?: return
        EventTracker.trackFuncClick(pageTrackInfo, "feedback")
        val feedbackUrl = OrangeConfig.getInstance().getConfig(
            "accio_feedback_config",
            "setting_feedback_url",
            "https://survey.example/apps/feedback",
        )
        // Appends a fixed langkey of "en" and the device id from DeviceUtils.getUtdid before the
        // link is encoded into the web-view route.
        val disableFeedbackUrl = Uri.parse(feedbackUrl)
            .buildUpon()
            .appendQueryParameter("langkey", "en")
            .appendQueryParameter("accio_page_id", DeviceUtils.getUtdid(ctx))
            .build()
        try {
            val encodedFeedbackUrl = URLEncoder.encode(disableFeedbackUrl.toString(), "UTF-8")
            RouteConfig.getInstance().getRouter().jumpPage(ctx, "enalibaba://goToWebView?url=$encodedFeedbackUrl")
        } catch (e: Exception) {
        }
    }

    private fun onRateAppClick() {
        val ctx = activity ?: return
        EventTracker.trackFuncClick(pageTrackInfo, "rate_app")
        val packageName = ctx.packageName
        try {
            val uri = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // Pinning the intent to the store package opens the listing in the store app. If no
            // activity handles that package, the catch below retries with the same link and no
            // package, so any handler can open it.
            intent.setPackage("com.android.vending")
            ctx.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    /**
     * Only a successful workspace pick is handled. The sheet closes, and an empty fragment result
     * under "accio_work_space_selected" tells the parent fragment manager's listener to react.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_ACCOUNT_SPACE && resultCode == android.app.Activity.RESULT_OK) {
            // The manager is captured before dismissNow because after removal the fragment is no
            // longer attached, and reading parentFragmentManager would then throw.
            val fragmentManager = parentFragmentManager
            dismissNow()
            fragmentManager.setFragmentResult(
                "accio_work_space_selected",
                Bundle.EMPTY,
            )
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Sets the version label from the installed version name with a "v" prefix, and shows sign-out
     * only when signed in.
     */
    @SuppressLint("SetTextI18n")
    private fun initSignOutAndVersion() {
        btnSignOut?.typeface = FontManager.getBoldTypeface()
        btnSignOut?.setOnClickListener {
            onSignOutClick()
        }
        context?.let { ctx ->
            tvVersion?.text = "v${AppInfoUtils.getVersionName(ctx)}"
        }
        updateLoginDependentVisibility()
    }

    /**
     * The confirmation dialog is built once with its listener. On later clicks the existing
     * instance is dismissed and shown again.
     */
    private fun onSignOutClick() {
        val ctx = context ?: return
        if (confirmDialog == null) {
            confirmDialog = AccioConfirmDialog(ctx).apply {
                setContent(getString(R.string.str_sign_out_confirm_msg))
                setNegativeText(getString(R.string.common_no))
                setPositiveText(getString(R.string.common_yes))
                setOnDialogClickListener(object : AccioConfirmDialog.OnDialogClickListener {
                    override fun onDialogClick(button: Int) {
                        when (button) {
                            Dialog.BUTTON_POSITIVE -> {
                                // Confirming while detached or offline does nothing, and no logout
                                // event is sent. A sign-out runs only if the user is still logged
                                // in at confirm time.
                                if (!isAdded || ConnectivityUtils.isNetworkUnavailable(this@SettingsBottomSheetFragment.context)) {
                                    return
                                }
                                EventTracker.sendEvent(pageTrackInfo, ":::accio_setting.logout_clk", null)
                                if (MemberInterface.getInstance().isLoggedIn()) {
                                    performSignOut()
                                }
                            }

                            Dialog.BUTTON_NEGATIVE -> {
                                EventTracker.sendEvent(pageTrackInfo, ":::accio_setting.logout_cancel", null)
                            }
                        }
                    }
                })
            }
        } else {
            confirmDialog?.dismiss()
        }
        confirmDialog?.show()
    }

    /**
     * Shows a loading dialog, stores the current email, then signs out on a background job. Once
     * the job succeeds, the UI is reset, the app routes home and the sheet is dismissed.
     */
    private fun performSignOut() {
        val ctx = activity ?: return
        // Passes false so a tap outside does not cancel the loading dialog while the sign-out job
        // runs.
        showDialogWorking(null, false)
        val currentAccount = MemberInterface.getInstance().getAccountInfo()
        val email = currentAccount?.email
        // The email is read and saved under the last-login key before signOut is called, while
        // account info is still available.
        if (email != null && isAdded && context != null) {
            PreferenceHelper.putString(ctx, "_sp_last_login_account_email_key", email)
        }
        TaskFactory.forJob {
            if (isAdded && context != null) {
                MemberInterface.getInstance().signOut(ctx)
            }
            try {
                // Holds the job for 1000 ms after signOut, which keeps the loading dialog visible
                // for at least that long.
                Thread.sleep(1000)
            } catch (unused: InterruptedException) {
            }
            null as Void?
        }.onComplete {
            dismissDialog()
        }.onSuccess { _: Void? ->
            if (!isAdded || context == null) {
                return@onSuccess
            }
            // Every step here uses the activity captured before the job started. It runs only if
            // the fragment is still added, and it ends with dismissAllowingStateLoss so the
            // dismiss is allowed even after state is saved.
            PreferenceHelper.putString(ctx, "signed", "false")
            refreshUserArea()
            updateLoginDependentVisibility()
            RouteConfig.getInstance().getRouter().jumpPage(ctx, "enalibaba://home")
            if (isAdded) {
                dismissAllowingStateLoss()
            }
        }.fire()
    }

    /**
     * Called from init, onResume and after sign-out, so the sign-out button follows the current
     * login state.
     */
    private fun updateLoginDependentVisibility() {
        val isSignedIn = MemberInterface.getInstance().isLoggedIn()
        // hideRows is called regardless of login state.
        commerceSettings?.hideRows()
        btnSignOut?.visibility = if (isSignedIn) View.VISIBLE else View.GONE
    }

    /**
     * Loads plan and credits for the card. It queries the active space when there is one,
     * otherwise the personal account. The default forces a refresh; only the first call from
     * onViewCreated passes false.
     */
    private fun refreshSubscriptionCard(forceRefresh: Boolean = true) {
        // The id is bumped before the view check, so even a call with no view invalidates any
        // older request still in flight.
        val requestId = ++subscriptionRequestId
        val sheetView = view ?: return
        val account = MemberInterface.getInstance()
        val accountId = account.getAccountId()?.takeIf { it.isNotBlank() }
        // Without login, a non-blank account id, or the subscription flag, the card is hidden and
        // the displayed scope is cleared. A later valid load then counts as a scope change.
        if (!account.isLoggedIn() || accountId == null ||
            "true" != OrangeConfig.getInstance().getConfig("subscription", "enable", "true")
        ) {
            subscriptionCard?.visibility = View.GONE
            displayedSubscriptionScope = null
            return
        }
        val spaceId = MemberInterface.getActiveSpaceId()
        val requestedScope = accountId to spaceId
        // Switching between scopes, for example from (A, null) to (A, "team:x"), hides the card
        // and its button until the new scope's data is applied. One account's or space's plan is
        // never left showing under another.
        if (displayedSubscriptionScope != requestedScope) {
            subscriptionCard?.visibility = View.GONE
            btnPlanUpgrade?.visibility = View.GONE
        }
        // Upgrade is never offered for a space, so the button is hidden right away rather than
        // waiting for the response.
        if (spaceId != null) {
            btnPlanUpgrade?.visibility = View.GONE
        }
        val callback = SubscriptionCardCallback(sheetView, this, requestId, account, accountId, spaceId, requestedScope)
        if (spaceId != null) {
            account.getSpaceSubscriptionInfo(spaceId, forceRefresh, callback)
        } else {
            account.getSubscriptionInfo(forceRefresh, callback)
        }
    }

    /**
     * Shows the workspace row and its current label. Both are read from the per-account shared
     * preferences.
     */
    private fun updateAccountSpaceEntry() {
        val accountId = MemberInterface.getInstance().getAccountId()?.takeIf { it.isNotBlank() }
        if (accountId == null) {
            llAccountSpace?.visibility = View.GONE
            view?.findViewById<View>(R.id.account_space_divider)?.visibility = View.GONE
            return
        }
        val prefs = requireContext().getSharedPreferences("accio_work_app_space", Context.MODE_PRIVATE)
        // A missing count reads as -1, so the row is hidden only when a count of exactly 0 has
        // been stored. Unknown and positive counts both show it.
        val hasAccountUnit = prefs.getInt("catalog_count_$accountId", -1) != 0
        llAccountSpace?.visibility = if (hasAccountUnit) View.VISIBLE else View.GONE
        // The divider appears only when both this row and the subscription row are visible. The
        // subscription row's visibility was set in initSubscriptionGroup during onViewCreated,
        // before onResume calls this.
        view?.findViewById<View>(R.id.account_space_divider)?.visibility =
            if (hasAccountUnit && llSubscription?.visibility == View.VISIBLE) View.VISIBLE else View.GONE

        val activeSpaceId = prefs.getString("active_space_$accountId", null)
        // An active space id starting with "team:" is labelled as a team space, with the owner
        // suffix when the owner flag is set. Any other value, or no value, shows the personal
        // label.
        tvAccountSpaceValue?.text = if (activeSpaceId?.startsWith("team:") == true) {
            val teamSpace = getString(R.string.work_sidebar_team_space)
            if (prefs.getBoolean("active_space_owner_$accountId", false)) {
                // The suffix string is formatted with an empty argument and trimmed, so only its
                // fixed text is appended after a single space.
                teamSpace + " " + getString(R.string.work_space_owner_suffix, "").trim()
            } else {
                teamSpace
            }
        } else {
            getString(R.string.work_space_personal_label)
        }
    }

    /**
     * When the appearance setting is disabled, the row and its divider are removed. Otherwise the
     * label follows a fixed precedence: follow-system first, then dark, then light.
     */
    private fun updateAppearanceDisplay() {
        if (!ThemeUtils.isAppearanceSettingEnabled()) {
            llAppearance?.visibility = View.GONE
            dividerAppearance?.visibility = View.GONE
            return
        }
        llAppearance?.visibility = View.VISIBLE
        dividerAppearance?.visibility = View.VISIBLE
        tvAppearanceValue?.text = when {
            ThemeUtils.isFollowSystem() -> getString(R.string.setting_appearance_system)
            ThemeUtils.isDarkMode() -> getString(R.string.setting_appearance_dark)
            else -> getString(R.string.setting_appearance_light)
        }
    }

    /**
     * Mirrors the system notification permission into the switch. The switch only displays state;
     * changes go through the row's system-settings link.
     */
    private fun updateNotificationSwitch() {
        switchNotifications?.let {
            val enabled = NotificationUtil.isSystemNotificationEnabled(requireContext())
            it.setChecked(enabled)
        }
    }

    /**
     * The tip appears only while the switch is unchecked, so it must run after
     * updateNotificationSwitch to see the current state.
     */
    private fun updateNotificationTips() {
        val switch = switchNotifications ?: return
        val tips = tvNotificationTips ?: return
        val isOpen = switch.isChecked
        tips.visibility = if (isOpen) View.GONE else View.VISIBLE
    }

    /**
     * Opens the scan page only when MultiClickChecker.isTriggered(5) returns true on a tap of the
     * backdoor view.
     */
    private fun initBackdoor(contentView: View) {
        contentView.findViewById<View?>(R.id.backdoor)?.setOnClickListener {
            val ctx = context ?: return@setOnClickListener
            if (MultiClickChecker.isTriggered(5)) {
                RouteConfig.getInstance().getRouter().jumpPage(ctx, "enalibaba://qr_scan?action=home_scan")
            }
        }
    }

    /**
     * Refreshes everything that can change while the sheet is covered by another screen. That
     * includes name, language, appearance and notification permission, login, workspace and plan,
     * and it reports the page appearance first.
     */
    override fun onResume() {
        super.onResume()
        onPageAppear()
        refreshUserArea()
        refreshSettingsValues()
        commerceSettings?.refreshAccount()
        updateLoginDependentVisibility()
        updateAccountSpaceEntry()
        refreshSubscriptionCard()
    }

    override fun onPause() {
        super.onPause()
        onPageDisAppear()
    }

    private fun onPageAppear() {
        BusinessTrackInterface.getInstance().pageAppear(activity)
        BusinessTrackInterface.getInstance().updatePageName(activity, this, null)
    }

    /**
     * Reports the page disappearance only when an activity is attached and the page info has a
     * non-empty page name.
     */
    private fun onPageDisAppear() {
        val ctx = activity ?: return
        if (isAnalyticsPage()) {
            val pageInfo = getPageInfo()
            if (pageInfo == null || TextUtils.isEmpty(pageInfo.pageName)) {
                return
            }
            BusinessTrackInterface.getInstance().pageDisappear(ctx)
        }
    }

    /**
     * Get real screen height for edge-to-edge display (WindowMetrics on API 30+).
     * Falls back to ScreenUtils for older APIs.
     */
    private fun getRealScreenHeight(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity?.windowManager?.currentWindowMetrics?.bounds?.height()
                ?: ScreenUtils.getScreenHeight()
        } else {
            ScreenUtils.getScreenHeight()
        }
    }

    /**
     * Get status bar height for edge-to-edge layout.
     */
    private fun getStatusBarHeight(): Int {
        // Looks up the platform's status bar dimension by name, and returns 0 when the resource id
        // is not found.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * Setup BottomSheetBehavior callback for drag-to-dismiss.
     * Only allows dragging when ScrollView is at top.
     */
    private fun setupDragBehavior() {
        // Configures the sheet's behaviour on the parent of settings_container. It opens fully
        // expanded, skips the collapsed state, and caps the height at the screen minus the status
        // bar, times MAX_HEIGHT_RATIO. For example, a 2400 px screen with an 80 px status bar
        // gives 2320.
        val root = view ?: return
        val bottomSheet = root.findViewById<View>(R.id.settings_container)?.parent as? View ?: return
        val behavior = BottomSheetBehavior.from(bottomSheet)

        // Set max height with ratio
        val screenHeight = getRealScreenHeight()
        val statusBarHeight = getStatusBarHeight()
        val maxHeight = ((screenHeight - statusBarHeight) * MAX_HEIGHT_RATIO).toInt()

        // Start at expanded state for full-screen edge-to-edge display
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // Reaching STATE_HIDDEN by dragging dismisses the fragment through the callback below.
        behavior.isDraggable = true
        // Allow full collapse to hide/dismiss
        behavior.isHideable = true
        // Skip collapsed state for smooth transition to hidden
        behavior.skipCollapsed = true
        // Set max height to screen height minus status bar (dynamic expanded height)
        behavior.maxHeight = maxHeight

        // Add callback to dismiss when dragged down
        bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Only dismiss when state is hidden
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    dismissAllowingStateLoss()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        }
        // The scroll listener added next makes the sheet draggable only at scrollY 0. A downward
        // drag inside scrolled content therefore scrolls the content instead of moving the sheet.
        behavior.addBottomSheetCallback(bottomSheetCallback!!)

        // Disable drag when scroll content is not at top
        scrollView?.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            // Enable drag only when content is at top
            behavior.isDraggable = (scrollY == 0)
        }
    }

    // Store original bottom padding to avoid accumulation on repeated calls
    private var containerOriginalBottomPadding = -1

    /**
     * Setup window insets for edge-to-edge display.
     * Applies navigation bar padding on API 35 and above.
     */
    private fun setupWindowInsets() {
        // Padding is always computed from the saved original, never from the current padding, so
        // repeated onStart calls do not stack. For example, original 16 px plus 48 dp at density 3
        // gives 160 px.
        val root = view ?: return
        val container = root.findViewById<View>(R.id.settings_container) ?: return

        // Save original bottom padding on first call to avoid accumulation
        if (containerOriginalBottomPadding < 0) {
            containerOriginalBottomPadding = container.paddingBottom
        }

        // On API 35 and above, this 48 dp default is replaced by the navigation bar inset plus the
        // original padding.
        val bottomPadding48dp = ScreenUtils.dp2px(48f)

        // Set initial 48dp padding + original
        container.setPadding(
            container.paddingLeft,
            container.paddingTop,
            container.paddingRight,
            bottomPadding48dp + containerOriginalBottomPadding,
        )

        // Handle Android 15 (API 35) and above for edge-to-edge
        if (Build.VERSION.SDK_INT >= 35) {
            // First apply the current root window insets
            container.post {
                // Posted so the container is attached and root insets are available. The listener
                // below re-applies the inset on later changes and returns the insets unconsumed.
                val rootWindowInsets = ViewCompat.getRootWindowInsets(container)
                if (rootWindowInsets != null) {
                    val navInsets = rootWindowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
                    container.setPadding(
                        container.paddingLeft,
                        container.paddingTop,
                        container.paddingRight,
                        navInsets.bottom + containerOriginalBottomPadding,
                    )
                }

                // Also set up listener for when insets change (e.g., gesture nav to 3-button)
                ViewCompat.setOnApplyWindowInsetsListener(container) { _, insets ->
                    val navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                    // Always apply navigation bar height
                    container.setPadding(
                        container.paddingLeft,
                        container.paddingTop,
                        container.paddingRight,
                        navInsets.bottom + containerOriginalBottomPadding,
                    )
                    insets
                }
            }
        }
    }

    /**
     * Runs on every start, after the dialog exists. The window setup precedes the drag and inset
     * setup, which both look up the sheet's views.
     */
    override fun onStart() {
        super.onStart()
        setupWindow()
        setupDragBehavior()
        setupWindowInsets()
    }

    /**
     * Setup window properties for edge-to-edge display.
     */
    private fun setupWindow() {
        // Returns early when detached. Otherwise it makes the dialog window full-screen with a
        // transparent status bar and content laid out behind the system bars, and stops the
        // keyboard from resizing it.
        val ctx = context ?: return
        dialog?.window?.let { window ->
            // Make status bar transparent
            window.statusBarColor = ContextCompat.getColor(ctx, R.color.transparent)

            // Enable edge-to-edge layout
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            )

            // Disable soft input adjustment
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

            // Content extends behind status bar and navigation bar with a stable layout
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE

            // Set full screen dimensions - both height and width
            window.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
            )
        }
    }

    /**
     * Shows one reusable loading dialog. Nothing happens if the activity is finishing, the
     * fragment is detached, or the dialog is already showing. A RuntimeException from show is
     * passed to AppInfoUtils.handleException.
     */
    fun showDialogWorking(msg: String?, cancelOnTouchOutside: Boolean) {
        val ctx = activity ?: return
        if (ctx.isFinishing) return
        if (mDialog == null) {
            mDialog = Dialog(ctx, R.style.LoadingCustomDialog).also {
                it.setContentView(R.layout.layout_dialog_loading)
                val loadingDialog = it.findViewById<View>(R.id.id_progress_dialog_loading) as ProgressBar
                loadingDialog.indeterminateDrawable.setColorFilter(
                    ContextCompat.getColor(ctx, R.color.colorPrimary),
                    PorterDuff.Mode.SRC_IN,
                )
                // cancelOnTouchOutside is applied only when the dialog is created, so the first
                // caller's value holds until dismissDialog clears the reference.
                it.setCanceledOnTouchOutside(cancelOnTouchOutside)
            }
        } else if (mDialog!!.isShowing) {
            return
        }
        if (isDetached) return
        try {
            mDialog?.show()
        } catch (exception: RuntimeException) {
            AppInfoUtils.handleException(exception)
        }
    }

    /**
     * MAX_HEIGHT_RATIO scales the height cap in setupDragBehavior. newInstance returns a fresh
     * fragment with no arguments.
     */
    companion object {
        private const val TAG = "SettingsBottomSheetFragment"

        /**
         * Maximum height ratio of screen. 1.0f = 100%
         */
        private const val MAX_HEIGHT_RATIO = 1.0f

        /** Broadcast action for a country code change. */
        const val BROADCAST_COUNTRY_CHANGED = "country_code_changed"

        /**
         * Create a new instance of the settings bottom sheet.
         */
        @JvmStatic
        fun newInstance(): SettingsBottomSheetFragment = SettingsBottomSheetFragment()
    }

    /**
     * Page name used for page tracking and as the context of every click event sent from this
     * screen.
     */
    private val pageTrackInfo = UTPageTrackInfo("Page_Setting")
    /**
     * Request code that links the workspace activity launch in initCoreSettings to its handling in
     * onActivityResult.
     */
    private val REQUEST_ACCOUNT_SPACE = 7318

    /**
     * Captures the view, request id and scope at request time so the response can be checked
     * against the fragment's state when it arrives. Errors are ignored, which leaves the card as
     * it was: hidden if the scope changed, otherwise showing the last data.
     */
    private class SubscriptionCardCallback(
        private val view: View,
        private val fragment: SettingsBottomSheetFragment,
        private val requestId: Long,
        private val account: MemberInterface,
        private val accountId: String,
        private val spaceId: String?,
        private val requestedScope: Pair<String, String?>,
    ) : MemberInterface.SubscriptionInfoCallback {
        override fun onSubscriptionInfoLoaded(info: MembershipInfo?) {
            val applyOnMain = Runnable {
                applySubscriptionCard(fragment, view, requestId, info, account, accountId, spaceId, requestedScope)
            }
            // The response is applied directly when already on the main thread and posted to the
            // captured view otherwise, so view updates run on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                applyOnMain.run()
            } else {
                view.post(applyOnMain)
            }
        }

        override fun onSubscriptionInfoError(error: String?) {}

        companion object {
            /**
             * Applies loaded info only if the view, request and account scope are still current.
             */
            private fun applySubscriptionCard(
                fragment: com.galnetra.android.home.sidebar.settings.SettingsBottomSheetFragment,
                view: View,
                requestId: Long,
                info: MembershipInfo?,
                account: MemberInterface,
                accountId: String,
                spaceId: String?,
                requestedScope: Pair<String, String?>,
            ) {
                // The result is dropped if any of these has changed since the request: the
                // fragment is detached, its view was recreated, a newer request was issued, info
                // is null, the user logged out, the account id differs, or the active space
                // differs.
                if (!fragment.isAdded ||
                    fragment.view != view ||
                    requestId != fragment.subscriptionRequestId ||
                    info == null ||
                    !account.isLoggedIn() ||
                    account.getAccountId() != accountId ||
                    MemberInterface.getActiveSpaceId() != spaceId
                ) {
                    return
                }
                // The scope is recorded only when data is actually shown, so
                // refreshSubscriptionCard can tell whether the next request targets the same
                // account and space.
                fragment.displayedSubscriptionScope = requestedScope
                fragment.tvPlanName?.text = info.planName
                // Upgrade is offered only for a personal plan, meaning no space id, and only when
                // the subscription reports supportUpgrade as true.
                fragment.btnPlanUpgrade?.let { upgradeButton ->
                    upgradeButton.visibility = if (spaceId == null && info.subscription?.supportUpgrade == true) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }
                // A blank or missing button text from the server falls back to the standard
                // upgrade string.
                fragment.btnPlanUpgrade?.text = info.upgradeBtnText?.takeIf { !it.isBlank() }
                    ?: fragment.getString(R.string.subscription_upgrade)
                // The label's wording depends on whether credits are enabled for the account.
                fragment.tvCreditsLabel?.setText(if (account.isAccioCreditsEnabled()) R.string.accio_credits else R.string.agent_mode_credits)
                // For a space, the value is the member's available credits from the info. For a
                // personal plan, it comes from account.getAvailableCredits(info).
                fragment.tvCreditsValue?.text = (if (spaceId != null) info.memberAvailableCredits else account.getAvailableCredits(info)).toString()
                fragment.subscriptionCard?.visibility = View.VISIBLE
            }
        }
    }
}
