/*
 * Drives a login screen built around one-tap carrier login. When the view is created it shows
 * either a cached masked number or a mobile-login fallback, and in the fallback case it prefetches
 * the number in the background. Pressing the main button after the agreement is accepted requests
 * a carrier token, which submitOneKeyToken exchanges for a session. Two nested callback classes
 * carry provider results back into the fragment and update maskInfo, oneKeyAttempt and
 * oneKeyStage, which onDestroyView reads to close an unfinished attempt. Third-party channels go
 * through SNSAuth and a presenter fed by onActivityResult, while the email and mobile channels
 * switch to other login fragments.
 */
package android.alibaba.member.fragment

import android.alibaba.member.contract.SnsSignContract
import android.alibaba.member.data.EmailVerifyResult
import android.alibaba.member.login.LoginChannel
import android.alibaba.member.login.onekey.IOneKeyLoginProvider
import android.alibaba.member.presenter.SnsSignPresenterImpl
import android.alibaba.member.sdk.biz.BizMember
import android.alibaba.member.sdk.pojo.CountryCodeInfo
import android.alibaba.member.sdk.pojo.LoginSession
import android.alibaba.member.view.OneKeyAgreementView
import android.alibaba.member.view.agentgallery.LoginAgentGalleryView
import android.alibaba.support.analytics.UTPageTrackInfo
import android.alibaba.track.base.model.TrackMap
import android.content.Intent
import android.nirvana.core.async.TaskFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.Guideline
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle

import com.galnetra.android.app.R
import com.ali.user.mobile.base.helper.BroadCastHelper
import com.ali.user.mobile.base.helper.LoginDataHelper
import com.ali.user.mobile.icbu.login.data.LoginResponseAssembler
import com.ali.user.mobile.icbu.login.diagnostic.LoginDiagnosticReporter
import com.ali.user.mobile.icbu.login.presenter.BaseLoginPresenter
import com.ali.user.mobile.icbu.login.policy.LoginRegionPolicy
import com.ali.user.mobile.icbu.login.ui.AliUserLoginActivity
import com.ali.user.mobile.icbu.login.ui.BaseGuideFragment
import com.ali.user.mobile.icbu.login.ui.LoginRegionMismatchAlert
import com.ali.user.mobile.model.LoginParam
import com.ali.user.mobile.rpc.RpcResponse
import com.ali.user.mobile.rpc.login.model.LoginReturnData
import com.ali.user.mobile.security.SecurityGuardManagerWraper
import com.ali.user.mobile.utils.NetworkUtil
import com.alibaba.fastjson.JSON
import com.alibaba.intl.android.material.bar.ImmersionBar
import com.taobao.android.sns4android.OauthOnClickListener
import com.taobao.android.sns4android.SNSAuth
import com.taobao.android.sns4android.SNSPlatform
import com.taobao.android.sns4android.widget.SNSWidget
import com.taobao.login4android.constants.LoginStatus

import unnamed.AccioDPLToast
import unnamed.CarrierInfo
import unnamed.DplLogger
import unnamed.LoginTracker
import unnamed.OneKeyInfoCache
import unnamed.OneKeyProviderFactory
import unnamed.ThemeUtils
import unnamed.ToastHelper
import unnamed.UtTrackManager
import unnamed.setOnSafeClickListener

/**
 * CN 一键登录首屏：预取本机号码后一键登录，预取失败时回落手机号登录态。
 */
class CnOneKeyLoginFragment : BaseGuideFragment(), OauthOnClickListener {
    /**
     * Created once per fragment instance and may be null; when it is, prefetchOneKeyIfNeed only
     * shows the mobile fallback, and the prefetch and token calls are skipped through safe calls.
     */
    private val oneKeyLoginProvider = OneKeyProviderFactory.create()
    /**
     * Non-null only while the one-key state is rendered; onMainClick uses it to choose one-tap
     * over mobile login, and OneKeyTokenCallback reads its carrier type when an attempt starts.
     */
    var maskInfo: CarrierInfo? = null

    // 最近一次 attempt，供 onDestroyView 兜底关闭
    private var oneKeyAttempt: LoginDiagnosticReporter.Attempt? = null
    /**
     * Stage reported if the page closes mid-flow: set to "token_fetch" when a token request
     * starts, then "login_request" and "session_persist" as submitOneKeyToken advances.
     */
    private var oneKeyStage: String = "token_fetch"

    /**
     * These views are assigned in onViewCreated and must not be touched earlier; onHiddenChanged
     * checks agentGallery with isInitialized before using it.
     */
    private lateinit var maskNumberView: TextView
    private lateinit var mainBtn: TextView
    private lateinit var agreementView: OneKeyAgreementView
    private lateinit var agentGallery: LoginAgentGalleryView
    private lateinit var snsWidget: SNSWidget

    override fun getLayoutContent(): Int = R.layout.fragment_cn_onekey_login

    override fun getPageInfo(): UTPageTrackInfo {
        return UTPageTrackInfo("page_sns_recommend")
    }

    // ==================== Navigation ====================

    private fun finishLoginPage() {
        // Only an AliUserLoginActivity host can be finished from here; with any other host,
        // closing does nothing.
        val hostActivity = activity as? AliUserLoginActivity ?: return
        hostActivity.finishCurrentAndNotify()
    }

    // 切到手机号登录页，且不自动发送验证码
    private fun gotoMobileLoginPage() {
        val hostActivity = activity as? AliUserLoginActivity ?: return
        // Posted to the main looper, so the switch happens after the current callback returns; the
        // isAdded check drops it if the fragment was removed in the meantime.
        Handler(Looper.getMainLooper()).post {
            if (!isAdded) return@post
            // The host intent is edited before navigation so the next fragment sees a mobile
            // identifier, no automatic code sending and no leftover email token.
            hostActivity.intent?.apply {
                removeExtra("PARAM_EMAIL_TOKEN")
                putExtra("loginIdentifierType", "mobile")
                putExtra("autoSendVerificationCode", false)
            }
            hostActivity.gotoLoginFragmentFromGuide("")
        }
    }

    // ==================== Actions ====================

    /**
     * 主按钮点击。无预取号码时直接进手机号登录；否则同意协议后取 token 一键登录。
     */
    private fun onMainClick() {
        LoginTracker.resetViewExposure(mainBtn)
        // Without prefetched carrier info there is no number to use, so the button acts as a plain
        // continue-with-mobile.
        if (maskInfo == null) {
            gotoMobileLoginPage()
            return
        }
        // The token is requested only once runAfterAccepted treats the agreement as accepted.
        agreementView.runAfterAccepted(activity) {
            requestOneKeyToken()
        }
    }

    private fun prefetchOneKey() {
        // The tracker comes from the host activity and may be null; the callbacks then skip
        // reporting through safe calls.
        val h = LoginTracker.findTracker(activity)
        oneKeyLoginProvider?.prefetch(OneKeyPrefetchCallback(h, this))
    }

    /**
     * 命中缓存则直接展示一键登录态，否则展示手机号登录态并后台预取。
     */
    private fun prefetchOneKeyIfNeed() {
        // Without a provider there is nothing to prefetch, so only the fallback is shown.
        oneKeyLoginProvider ?: run { renderMobileLogin(); return }
        // A cache hit skips prefetching entirely; OneKeyPrefetchCallback fills this cache on
        // success.
        val cached = OneKeyInfoCache.get()
        if (cached != null) {
            renderOneKey(cached)
            return
        }
        // The fallback is rendered first so the button works while the prefetch runs; a successful
        // prefetch later swaps in the one-key state.
        renderMobileLogin()
        prefetchOneKey()
    }

    private fun renderMobileLogin() {
        // Clearing maskInfo is what routes onMainClick to the mobile page.
        maskInfo = null
        maskNumberView.text = null
        maskNumberView.visibility = View.GONE
        mainBtn.setText(R.string.continue_with_mobile_cn)
        mainBtn.visibility = View.VISIBLE
        // With null protocols, no carrier protocol is shown in the agreement.
        agreementView.setProtocols(null, null)
        // These tracking ids differ from the one-key ones in renderOneKey, so exposures show which
        // state the button was in.
        LoginTracker.bindControlTracking(this, mainBtn, "mobile", "mobile")
    }

    private fun renderOneKey(info: CarrierInfo) {
        maskInfo = info
        maskNumberView.text = info.maskNumber()
        maskNumberView.visibility = View.VISIBLE
        mainBtn.setText(R.string.onekey_login_btn_text)
        mainBtn.visibility = View.VISIBLE
        // The carrier's own protocol joins the agreement the user must accept before the token
        // request.
        agreementView.setProtocols(info.protocolName(), info.protocolUrl())
        LoginTracker.bindControlTracking(this, mainBtn, "sns_btn_mobile_one_tap", "mobile_one_tap")
    }

    private fun requestOneKeyToken() {
        val h = LoginTracker.findTracker(activity)
        // This loading is dismissed by OneKeyTokenCallback when the token fails, or by onComplete
        // in submitOneKeyToken once the login request ends.
        showLoading()
        oneKeyLoginProvider?.requestToken(OneKeyTokenCallback(h, this))
    }

    private fun submitOneKeyToken(token: String, attempt: LoginDiagnosticReporter.Attempt?) {
        val hostActivity = activity ?: return
        val provider = oneKeyLoginProvider ?: return
        // The stage moves forward here, so a page close during the request is reported at
        // login_request.
        oneKeyStage = "login_request"
        // The provider values are read on the calling thread before the job starts.
        val appKey = provider.getAppKey()
        val carrier = provider.getCurrentCarrier()
        val verifyId = provider.getVerifyId()
        // The accepted agreement ids are sent as a JSON string alongside the token.
        val uniqueIdJson = JSON.toJSONString(agreementView.agreementIds())
        // The job is tied to the host activity; security data and the login call are both built
        // inside it.
        TaskFactory.forFragmentActivityJob(hostActivity) {
            val securityData = JSON.toJSONString(SecurityGuardManagerWraper.buildWSecurityData())
            BizMember.getInstance().oneKeyLogin(
                token, appKey, carrier, verifyId, uniqueIdJson, securityData
            )
        }.onSuccess { rst ->
            if (rst == null) {
                DplLogger.logDebug(TAG, "submitOneKeyToken failed, response is null!")
                LoginTracker.finishWithError(attempt, "invalid_response", "invalid_response", "login_request")
                AccioDPLToast.showWarning(context, getString(R.string.onekey_login_failed_toast))
                return@onSuccess
            }
            // The raw return data is wrapped in an RpcResponse so that LoginResponseAssembler and
            // BaseLoginPresenter.createTemporarySession can take it.
            val loginRpcResult = RpcResponse<LoginReturnData>().apply {
                returnValue = rst
            }
            val loginParam = LoginParam().apply {
                // One-tap login has no typed account, so the account is left empty.
                loginAccount = ""
            }
            LoginResponseAssembler.convertLoginReturnData(loginParam, loginRpcResult)

            // These extras go to processLoginReturnData: loginType is always "simLogin", and the
            // attempt id is added only when an attempt exists, tying the stored session to its
            // diagnostic record.
            val info = HashMap<String, String>()
            info["loginType"] = "simLogin"
            if (attempt != null) {
                info["accio_attempt_id"] = attempt.getAttemptId()
            }

            // Any non-null response is recorded as code 200 before the session is persisted.
            LoginDiagnosticReporter.setResponseCode(attempt, "200")
            oneKeyStage = "session_persist"
            // Returns whether persisting the login data succeeded; the failure branch below
            // decides how to tell the user.
            val r = LoginDataHelper.processLoginReturnData(false, rst, info)
            if (!r) {
                LoginTracker.finishWithError(attempt, "session_persist_failed", "system", "session_persist")
                // The login flag is cleared after a failed persist.
                LoginStatus.resetLoginFlag()
                // 登录地区受限时弹出明确提示
                if (LoginRegionPolicy.shouldBlock("simLogin", rst)) {
                    LoginRegionMismatchAlert.show(hostActivity)
                } else {
                    AccioDPLToast.showWarning(context, getString(R.string.onekey_login_failed_toast))
                }
            } else {
                DplLogger.logVerbose(TAG, "submitToken success!")
                // the member module takes the new session's account, as after the other sign-ins
                val session = BaseLoginPresenter.createTemporarySession(loginRpcResult)
                BizMember.getInstance().loginAsync(LoginSession().apply {
                    userId = session.userId; sid = session.sid; nick = session.nick; email = session.email
                }, null, null)
                // A local broadcast of the success action tells listeners in the process that
                // login finished.
                BroadCastHelper.sendLocalBroadCast(Intent("com.ali.user.sdk.login.SUCCESS"))
            }
        }.onError { e: Exception ->
            DplLogger.logDebug(TAG, "submitToken failed: " + e.javaClass.simpleName)
            // The exception is both described and classified for the diagnostic attempt, at the
            // login_request stage.
            LoginTracker.finishWithError(attempt, LoginTracker.describeError(e), LoginTracker.classifyError(e), "login_request")
            AccioDPLToast.showWarning(context, getString(R.string.onekey_login_failed_toast))
        }.onComplete {
            // onComplete follows both success and error, so the loading from requestOneKeyToken is
            // always dismissed once a request is sent.
            dismissLoading()
        }.fire()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 顶部 Guideline 跟随状态栏与刘海的 inset
        val cnOnekeyTopGuide = view.findViewById<Guideline>(R.id.cn_onekey_content_top)
        // Runs on every inset dispatch, moving the guideline to the larger top edge of status bar
        // and cutout; returning insets passes them on unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
            val inset = insets.getInsets(
                WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout()
            )
            cnOnekeyTopGuide.setGuidelineBegin(inset.top)
            insets
        }

        maskNumberView = view.findViewById(R.id.cn_onekey_mask_number)
        mainBtn = view.findViewById(R.id.cn_onekey_main_btn)
        agreementView = view.findViewById(R.id.cn_onekey_agreement)
        agentGallery = view.findViewById(R.id.cn_onekey_agent_gallery)
        // Playback stays off until onResume turns it on for a visible fragment.
        agentGallery.setPlaybackActive(false)

        view.findViewById<View>(R.id.cn_onekey_close).setOnClickListener { finishLoginPage() }
        mainBtn.setOnSafeClickListener { onMainClick() }

        snsWidget = view.findViewById(R.id.cn_onekey_sns_widget)
        snsWidget.findViewById<View>(R.id.aliuser_sns_widget_title)?.visibility = View.GONE
        // 去掉渠道区的顶部间距
        snsWidget.findViewById<View>(R.id.aliuser_sns_widget_channels)?.let { channels ->
            val params = channels.layoutParams as ViewGroup.MarginLayoutParams
            // The edited params are assigned back so the view picks up the new margin.
            params.topMargin = 0
            channels.layoutParams = params
        }
        // Only these three channels are offered; ALIBABA goes through the oauth listener, the
        // other two through the local channel listener.
        snsWidget.setChannels(
            listOf(LoginChannel.ALIBABA, LoginChannel.EMAIL, LoginChannel.MOBILE)
        )
        // 手机号入口无文字，补 contentDescription
        snsWidget.findViewById<View>(R.id.aliuser_oauth_3_layout)?.contentDescription =
            getString(R.string.onekey_other_mobile_btn)
        // Tracking is bound before the listeners, so the channel buttons report exposures against
        // this fragment.
        snsWidget.bindLoginTracking(this)
        snsWidget.setOauthListener(this)
        // 本地渠道：邮箱进填号页，手机号进手机号登录页
        snsWidget.setLocalChannelListener { _, channel ->
            when (channel) {
                // Any other channel reaching this listener is ignored.
                LoginChannel.EMAIL -> gotoLoginFragmentWithEmail("")
                LoginChannel.MOBILE -> gotoMobileLoginPage()
                else -> {}
            }
        }
        // The presenter exists only after this point; onActivityResult reaches it through a safe
        // call.
        snsSignPresenter = SnsSignPresenterImpl(snsSignViewer, this)

        // Must run after the views above are assigned, because both render methods write to them.
        prefetchOneKeyIfNeed()
    }

    override fun onResume() {
        super.onResume()
        // Page tracking is set only while the fragment is visible, the same rule onHiddenChanged
        // follows.
        if (!isHidden) {
            UtTrackManager.setPageTrackInfo(getPageInfo())
        }
        // The gallery plays only while resumed and not hidden; onHiddenChanged uses the same rule,
        // !hidden && isResumed.
        agentGallery.setPlaybackActive(!isHidden)
        // Passing true gives a transparent status bar with content drawn under it, which relies on
        // the inset guideline.
        updateStatusBar(!isHidden)
    }

    override fun onPause() {
        // Playback stops before super.onPause so it never runs in a paused fragment.
        agentGallery.setPlaybackActive(false)
        super.onPause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            UtTrackManager.setPageTrackInfo(getPageInfo())
        }
        if (this::agentGallery.isInitialized) {
            // Unhiding a fragment that is not resumed does not start playback; onResume starts it
            // later.
            agentGallery.setPlaybackActive(!hidden && isResumed)
        }
        updateStatusBar(!hidden)
    }

    override fun onDestroyView() {
        agentGallery.setPlaybackActive(false)
        // Restores the opaque status bar for whatever screen follows.
        updateStatusBar(false)
        // 离开页面时收口未结束的 attempt（配置变更除外）
        val hostActivity = activity
        // Configuration changes are skipped, so recreating the activity does not close an
        // in-flight attempt as page_closed; a missing host still closes it.
        if (hostActivity == null || !hostActivity.isChangingConfigurations) {
            LoginTracker.finishWithError(
                oneKeyAttempt, "page_closed", "cancelled", oneKeyStage
            )
        }
        super.onDestroyView()
    }

    /**
     * flatForDark true means a transparent bar without fitting system windows; false restores the
     * surface color and fitting. Dark icons are used unless the app is in dark mode.
     */
    private fun updateStatusBar(flatForDark: Boolean) {
        val hostActivity = activity ?: return
        ImmersionBar.with(hostActivity)
            .fitsSystemWindows(!flatForDark)
            .statusBarColor(if (flatForDark) android.R.color.transparent else R.color.accio_surface_1)
            .statusBarDarkFont(!ThemeUtils.isDarkMode())
            .init()
        // 状态栏切换后重新分发 insets
        view?.let { ViewCompat.requestApplyInsets(it) }
    }

    // 三方登录结果回传给 presenter
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Third-party sign-in results reach the presenter only after onViewCreated has created it.
        snsSignPresenter?.onActivityResult(requestCode, resultCode, data)
    }

    // ==================== OauthOnClickListener (SnsWidget) ====================

    override fun onClick(view: View, oauthPlateform: SNSPlatform) {
        // Exposure is reset for the tapped channel view, as the main button does.
        LoginTracker.resetViewExposure(view)
        agreementView.runAfterAccepted(activity) {
            // Connectivity is checked only after the agreement is accepted, right before sign-in
            // starts.
            if (!NetworkUtil.isNetworkConnected()) {
                ToastHelper.show(context, R.string.aliuser_network_error)
                return@runAfterAccepted
            }
            // The accepted agreement ids go along with the third-party sign-in.
            SNSAuth.signIn(oauthPlateform, this, true, agreementView.agreementIds())
        }
    }

    // ==================== SnsSignViewer / presenter ====================

    private val snsSignViewer = object : SnsSignContract.SnsSignViewer {
        override fun checkSupportSmsLogin(countryCodeInfo: CountryCodeInfo?, supportSmsLogin: Boolean) {}
        override fun dismissLoading() = this@CnOneKeyLoginFragment.dismissLoading()
        override fun getLifecycle(): Lifecycle = this@CnOneKeyLoginFragment.lifecycle
        override fun getTrackExtra(): TrackMap =
            this@CnOneKeyLoginFragment.wrapCommonArgs(TrackMap())
        override fun isActive(): Boolean = this@CnOneKeyLoginFragment.isActive
        override fun isAdded(): Boolean = this@CnOneKeyLoginFragment.isAdded
        override fun loadCountryAreaCodeFinished(countryCodeInfos: ArrayList<CountryCodeInfo>?, showProcess: Boolean) {}
        override fun onDestroy() {}
        override fun showHelpCenterDialog(msg: String?, accountName: String?) {}
        override fun showLoading() = this@CnOneKeyLoginFragment.showLoading()
        override fun verifyEmailFail(isPhone: Boolean) {}
        override fun verifyEmailSuccess(emailVerifyResult: EmailVerifyResult?, isPhone: Boolean) {}
    }
    /**
     * Stays null until onViewCreated assigns it.
     */
    private var snsSignPresenter: SnsSignPresenterImpl? = null

    companion object {
        private const val TAG = "CnOneKeyLoginFragment-log"
    }

    /** 预取回调：成功写缓存并展示一键登录态，失败回落手机号登录态。 */
    private class OneKeyPrefetchCallback(
        private val tracker: LoginTracker?,
        private val fragment: CnOneKeyLoginFragment
    ) : IOneKeyLoginProvider.PrefetchCallback {
        /**
         * Set in onStarted; a result that arrives without onStarted is reported against a null
         * attempt.
         */
        private var attempt: LoginDiagnosticReporter.Attempt? = null

        override fun onStarted() {
            attempt = tracker?.startNumberFetch()
        }

        override fun onSuccess(info: CarrierInfo) {
            DplLogger.logVerbose(TAG, "prefetchOneKey success")
            tracker?.reportNumberFetch(attempt, info, null, null)
            OneKeyInfoCache.put(info)
            // The cache is written even without a view, so a view created later picks the info up
            // through prefetchOneKeyIfNeed.
            if (fragment.view != null) fragment.renderOneKey(info)
        }

        override fun onFailed(reason: String?) {
            // The one-argument overload reports the failure at the default "number_fetch" stage.
            onFailed(reason, "number_fetch")
        }

        override fun onFailed(reason: String?, errorStage: String) {
            DplLogger.logDebug(TAG, "prefetchOneKey failed: $reason")
            tracker?.reportNumberFetch(attempt, null, reason, errorStage)
            // Re-rendering the fallback clears any maskInfo, so the button routes to mobile login.
            if (fragment.view != null) fragment.renderMobileLogin()
        }
    }

    /** 取 token 回调：成功后提交一键登录，失败提示并关闭 loading。 */
    private class OneKeyTokenCallback(
        private val tracker: LoginTracker?,
        private val fragment: CnOneKeyLoginFragment
    ) : IOneKeyLoginProvider.TokenCallback {
        /**
         * Shared with the fragment in onStarted so onDestroyView can close it if the page goes
         * away.
         */
        private var attempt: LoginDiagnosticReporter.Attempt? = null

        override fun onStarted() {
            // The carrier type is read from maskInfo, so it is null if the fallback state is
            // showing.
            attempt = tracker?.startCarrierLogin(fragment.maskInfo?.carrierType())
            fragment.oneKeyAttempt = attempt
            fragment.oneKeyStage = "token_fetch"
        }

        override fun onResult(success: Boolean, token: String?, errorCode: String?) {
            // The short overload reports failures at the "token_fetch" stage.
            onResult(success, token, errorCode, "token_fetch")
        }

        override fun onResult(success: Boolean, token: String?, errorCode: String?, errorStage: String) {
            // A failure is either success false or a null or empty token; for example, success
            // true with "" is still treated as a failure.
            if (!success || token.isNullOrEmpty()) {
                LoginTracker.finishWithError(attempt, errorCode, LoginTracker.classifyCode(errorCode), errorStage)
            }
            // Submitting needs an attached fragment with a view; otherwise the attempt is closed
            // as cancelled at the authorization stage.
            if (fragment.isAdded && fragment.view != null) {
                if (success && !token.isNullOrEmpty()) {
                    DplLogger.logVerbose(TAG, "requestOneKeyToken success!")
                    fragment.submitOneKeyToken(token, attempt)
                } else {
                    DplLogger.logDebug(TAG, "requestOneKeyToken failed, code=$errorCode")
                    AccioDPLToast.showWarning(
                        fragment.context, fragment.getString(R.string.onekey_login_failed_toast)
                    )
                    // Dismissed only here on failure; on success, submitOneKeyToken's onComplete
                    // dismisses it.
                    fragment.dismissLoading()
                }
            } else {
                LoginTracker.finishWithError(attempt, "page_closed", "cancelled", "authorization")
            }
        }
    }
}
