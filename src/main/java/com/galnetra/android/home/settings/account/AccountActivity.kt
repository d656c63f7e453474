/*
 * Shows the signed-in account's name, email, mobile-bind row and avatar initial, and sends taps to
 * name editing, mobile binding, inquiry-account settings, deactivation or sign-out. The activity
 * is the view for AccountPresenter: after binding views it calls loadAccountInfo and then
 * refreshAccountInfo, and the presenter answers through showAccountInfo, onNameUpdateResult,
 * onNameUnchanged and the loading hooks. A shouldRefreshAfterMobileBind flag, kept across
 * recreation through the saved state, makes onResume refresh once after a trip to the bind flow.
 * Name-edit success and sign-out both do delayed work that is cancelled or checked against a
 * finishing or destroyed activity.
 */
package com.galnetra.android.home.settings.account

import android.alibaba.member.base.MemberInterface
import android.alibaba.support.analytics.PageTrackInfo
import android.alibaba.support.analytics.UTPageTrackInfo
import android.alibaba.track.base.model.TrackMap
import android.content.DialogInterface
import android.content.Intent
import android.nirvana.core.async.TaskFactory
import android.nirvana.core.bus.route.RouteConfig
import android.nirvana.core.bus.route.annotation.RouteScheme
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton

import com.galnetra.android.activities.BaseParentSecondaryActivity
import com.galnetra.android.app.R
import com.galnetra.android.dialog.AccioConfirmDialog
import com.galnetra.android.home.settings.biz.NameUpdateRequest
import com.galnetra.android.home.settings.biz.UpdateNameResult
import com.alibaba.android.sourcingbase.SourcingBase

import unnamed.BindHintProvider
import unnamed.EventTracker
import unnamed.FontManager
import unnamed.PreferenceHelper
import unnamed.ToastHelper
import unnamed.ViewUtil

@RouteScheme(
    scheme_host = ["accioAccount"]
)
class AccountActivity : BaseParentSecondaryActivity(), View.OnClickListener, AccountContract.View {
    private lateinit var presenter: AccountPresenter
    /**
     * Posts the delayed name-success dismissal; onDestroy removes that callback so it cannot run
     * on a destroyed activity.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // views
    private var tvAccountName: TextView? = null
    private var tvAccountEmail: TextView? = null
    private var tvAccountMobile: TextView? = null
    private var btnAccountMobileBind: AppCompatButton? = null
    private var tvAvatarName: TextView? = null
    private var ivAvatarUnlogin: ImageView? = null
    private var llAccountName: View? = null
    private var llAccountMobile: View? = null
    private var dividerAccountMobile: View? = null
    private var llInquiryAccounts: View? = null
    private var tvDeactivateAccount: TextView? = null
    private var btnSignOut: TextView? = null

    /**
     * Non-null while an edit-name sheet exists; cleared on dismissal, on a failed show and in
     * onDestroy, so a later tap can create a new sheet.
     */
    private var editNameDialog: EditNameBottomSheetDialog? = null
    private var signOutDialog: AccioConfirmDialog? = null
    /**
     * Kept only so onDestroy can cancel the pending dismissal.
     */
    private var pendingNameSuccessRunnable: Runnable? = null
    /**
     * Name from the last showAccountInfo, empty before the first one; it seeds the edit sheet and
     * is sent as the previous name in NameUpdateRequest.
     */
    private var currentDisplayName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityNavTitle(getString(R.string.setting_account))
        // Restores the flag written in onSaveInstanceState, defaulting to false on a fresh start.
        shouldRefreshAfterMobileBind = savedInstanceState?.getBoolean(KEY_SHOULD_REFRESH_AFTER_MOBILE_BIND) ?: false
    }

    override fun getLayoutContent(): Int = R.layout.activity_account

    override fun initBodyControl() {
        super.initBodyControl()

        val contentView = findViewById<View>(R.id.account_content)
        ViewUtil.addTopFitMarginForStatusbar(contentView)
        // The presenter must exist before the load calls below, and views are bound first so
        // presenter callbacks find them instead of having the nullable view updates dropped.
        presenter = AccountPresenter(this)
        initViews()
        presenter.loadAccountInfo()
        presenter.refreshAccountInfo()
        // The refresh just requested already covers any pending bind refresh, so the flag is
        // cleared to avoid a second refresh in onResume.
        shouldRefreshAfterMobileBind = false
    }

    private fun initViews() {
        tvAccountName = findViewById(R.id.tv_account_name)
        tvAccountEmail = findViewById(R.id.tv_account_email)
        tvAccountMobile = findViewById(R.id.tv_account_mobile)
        btnAccountMobileBind = findViewById(R.id.btn_account_mobile_bind)
        tvAvatarName = findViewById(R.id.tv_account_avatar_name)
        ivAvatarUnlogin = findViewById(R.id.iv_account_avatar_unlogin)
        llAccountName = findViewById(R.id.ll_account_name)
        llAccountMobile = findViewById(R.id.ll_account_mobile)
        dividerAccountMobile = findViewById(R.id.divider_account_mobile)
        llInquiryAccounts = findViewById(R.id.ll_inquiry_accounts)
        tvDeactivateAccount = findViewById(R.id.tv_deactivate_account)
        btnSignOut = findViewById(R.id.btn_sign_out)

        llAccountName?.setOnClickListener(this)
        llAccountMobile?.setOnClickListener(this)
        btnAccountMobileBind?.setOnClickListener(this)
        llInquiryAccounts?.setOnClickListener(this)
        tvDeactivateAccount?.setOnClickListener(this)
        btnSignOut?.setOnClickListener(this)
        // The mobile row and its divider start hidden; showAccountInfo reveals them only when the
        // bind hint is visible.
        llAccountMobile?.visibility = View.GONE
        dividerAccountMobile?.visibility = View.GONE
        tvAvatarName?.typeface = FontManager.semiBoldTypeface
        btnSignOut?.typeface = FontManager.semiBoldTypeface
    }

    override fun onResume() {
        super.onResume()
        // Set by handleMobileBind and cleared before refreshing, so each trip to the bind flow
        // causes one refresh.
        if (shouldRefreshAfterMobileBind) {
            shouldRefreshAfterMobileBind = false
            presenter.refreshAccountInfo()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_SHOULD_REFRESH_AFTER_MOBILE_BIND, shouldRefreshAfterMobileBind)
    }

    override fun showAccountInfo(displayName: String, email: String, maskedMobile: String?, avatarInitial: String) {
        currentDisplayName = displayName
        tvAccountName?.text = displayName
        tvAccountEmail?.text = email
        val bindHint = BindHintProvider.createBindHint(
            maskedMobile = maskedMobile,
            bindText = getString(R.string.setting_bind_mobile),
            isCnApp = SourcingBase.getInstance().runtimeContext.isAccioCnApp
        )
        // If the hint is visible and canBind, the row, divider and bind button show, the text
        // hides, the tag is set and the row is clickable; if it is visible but not bindable, only
        // the text shows and taps are ignored; if it is not visible, the row, divider, text and
        // button all hide.
        val rowVisibility = if (bindHint.isVisible) View.VISIBLE else View.GONE
        llAccountMobile?.visibility = rowVisibility
        dividerAccountMobile?.visibility = rowVisibility
        tvAccountMobile?.text = bindHint.text
        tvAccountMobile?.visibility = if (bindHint.isVisible && !bindHint.canBind) {
            View.VISIBLE
        } else {
            View.GONE
        }
        btnAccountMobileBind?.visibility = if (bindHint.isVisible && bindHint.canBind) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // This tag is the gate that handleMobileBind checks, because both the row and the button
        // send taps there.
        tvAccountMobile?.tag = if (bindHint.canBind) MOBILE_BIND_ACTION_TAG else null
        llAccountMobile?.isClickable = bindHint.canBind
        // An empty initial leaves the avatar views as they were, so the logged-out image stays.
        if (avatarInitial.isNotEmpty()) {
            tvAvatarName?.text = avatarInitial
            tvAvatarName?.visibility = View.VISIBLE
            ivAvatarUnlogin?.visibility = View.GONE
        }
    }

    override fun showLoading() {
        showDialogLoading()
    }

    override fun hideLoading() {
        dismissDialogLoading()
    }

    override fun onNameUpdateResult(result: UpdateNameResult) {
        // Failure events also carry responseCode and responseMsg.
        EventTracker.sendEventOrEmpty(
            pageInfo,
            ":::accio_account.edit_name_result",
            TrackMap().apply {
                put("result", if (result.success) "success" else "fail")
                if (!result.success) {
                    put("errorCode", result.responseCode)
                    put("errorMsg", result.responseMsg)
                }
            }
        )
        if (result.success) {
            // The refresh is requested before the lifecycle check, so the presenter gets it even
            // when the activity is finishing.
            presenter.refreshAccountInfo(notifyNameUpdated = true)
            if (isFinishing || isDestroyed) {
                return
            }
            // The loading dialog and sheet close 500 ms later; the runnable checks the lifecycle
            // again because the activity may finish during the delay.
            val successRunnable = Runnable {
                if (isFinishing || isDestroyed) {
                    return@Runnable
                }
                dismissDialogLoading()
                editNameDialog?.dismissAllowingStateLoss()
                editNameDialog = null
            }
            pendingNameSuccessRunnable = successRunnable
            mainHandler.postDelayed(successRunnable, 500)
            return
        }
        if (isFinishing || isDestroyed) {
            return
        }
        dismissDialogLoading()
        // An empty server message falls back to the generic server-error string.
        val errorMessage = result.responseMsg.takeIf { it.isNotEmpty() }
        if (errorMessage != null) {
            ToastHelper.showText(this, errorMessage, Toast.LENGTH_SHORT)
        } else {
            ToastHelper.showTextRes(this, R.string.aliuser_sever_error, Toast.LENGTH_SHORT)
        }
    }

    override fun onNameUnchanged() {
        // Only the sheet closes; no request is sent and no loading is shown.
        editNameDialog?.dismissAllowingStateLoss()
        editNameDialog = null
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_account_name -> {
                showEditNameDialog()
            }

            R.id.ll_account_mobile, R.id.btn_account_mobile_bind -> {
                handleMobileBind()
            }

            R.id.ll_inquiry_accounts -> {
                handleInquiryAccounts()
            }

            R.id.tv_deactivate_account -> {
                handleDeactivateAccount()
            }

            R.id.btn_sign_out -> {
                handleSignOut()
            }
        }
    }

    private fun showEditNameDialog() {
        // Stops a second sheet from stacking on a repeated tap.
        if (editNameDialog?.isAdded == true) {
            return
        }
        EventTracker.sendEvent(pageInfo, ":::accio_account.name_clk")
        EditNameBottomSheetDialog.create().also {
            editNameDialog = it
            it.setInitialDisplayName(currentDisplayName)
            it.setOnNameSaveListener { displayName ->
                EventTracker.sendEvent(pageInfo, ":::accio_account.edit_name_submit_clk")
                // Sends the entered name together with the name currently shown as the previous
                // value.
                presenter.updateName(NameUpdateRequest(displayName, currentDisplayName))
            }
            it.setOnNameCancelListener {
                EventTracker.sendEvent(pageInfo, ":::accio_account.edit_name_cancel_clk")
            }
            it.setAutoExposureInfo(pageInfo, ":::accio_account.edit_name_panel_exp")
            // show throws IllegalStateException once state is saved; clearing the reference lets a
            // later tap try again.
            try {
                it.show(supportFragmentManager, "EditNameDialog")
            } catch (e: IllegalStateException) {
                editNameDialog = null
            }
        }
    }

    private var shouldRefreshAfterMobileBind = false

    /**
     * Creates the tracking info for Page_Account lazily once and reuses it on later calls.
     */
    override fun getPageInfo(): PageTrackInfo {
        if (mPageTrackInfo == null) {
            mPageTrackInfo = UTPageTrackInfo("Page_Account")
        }
        return mPageTrackInfo
    }

    private fun handleInquiryAccounts() {
        EventTracker.sendEvent(pageInfo, ":::accio_account.inquiry_accounts_clk")
        RouteConfig.getInstance().router.jumpPage(this, "enalibaba://inquiryAuthorSetting")
    }

    private fun handleDeactivateAccount() {
        EventTracker.sendEvent(pageInfo, ":::accio_account.deactivate_entry_clk")
        // The outcome is handled in onActivityResult under REQ_DEACTIVATE_ACCOUNT.
        startActivityForResult(Intent(this, DeactivateAccountActivity::class.java), REQ_DEACTIVATE_ACCOUNT)
    }

    private fun handleMobileBind() {
        if (tvAccountMobile?.tag != MOBILE_BIND_ACTION_TAG) {
            return
        }
        EventTracker.sendEvent(pageInfo, ":::accio_account.mobile_bind_clk")
        // Set before leaving so onResume refreshes the mobile row on return.
        shouldRefreshAfterMobileBind = true
        RouteConfig.getInstance().router.jumpPage(this, "enalibaba://accioMobileBind")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK from deactivation closes this screen; any other result keeps it open.
        if (requestCode == REQ_DEACTIVATE_ACCOUNT && resultCode == RESULT_OK) {
            finish()
        }
    }

    private fun handleSignOut() {
        signOutDialog = AccioConfirmDialog(this).also { dialog ->
            dialog.setContent(getString(R.string.str_sign_out_confirm_msg))
            dialog.setNegativeText(getString(R.string.common_no))
            dialog.setPositiveText(getString(R.string.common_yes))
            dialog.setOnDialogClickListener(object : AccioConfirmDialog.OnDialogClickListener {
                override fun onDialogClick(which: Int) {
                    // Cleared on any button, so onDestroy only dismisses a dialog that is still
                    // open.
                    signOutDialog = null
                    when (which) {
                        DialogInterface.BUTTON_NEGATIVE -> {
                            EventTracker.sendEvent(pageInfo, ":::accio_setting.logout_cancel")
                        }

                        DialogInterface.BUTTON_POSITIVE -> {
                            EventTracker.sendEvent(pageInfo, ":::accio_setting.logout_clk")
                            // Logout runs only if the login is still present when the user
                            // confirms.
                            if (MemberInterface.getInstance().hasLogin()) {
                                performSignOut()
                            }
                        }
                    }
                }
            })
            dialog.show()
        }
    }

    private fun performSignOut() {
        showDialogLoading()
        // 登出前记录当前账号的邮箱
        MemberInterface.getInstance().accountInfo?.email?.let { email ->
            PreferenceHelper.putString(this, "_sp_last_login_account_email_key", email)
        }
        // Logout and a fixed sleep run as an activity-bound background job that yields true once
        // logout returns; onComplete hides the loading dialog if the activity is alive, and
        // onSuccess marks signed as false, routes home and finishes.
        TaskFactory.forActivityJob(this) {
            MemberInterface.getInstance().logout(this)
            Thread.sleep(SIGN_OUT_DELAY_MS)
            true
        }.onComplete {
            if (!isFinishing && !isDestroyed) {
                dismissDialogLoading()
            }
        }.onSuccess { _ ->
            PreferenceHelper.putString(this, "signed", "false")
            RouteConfig.getInstance().router.jumpPage(this, "enalibaba://home")
            finish()
        }.execute()
    }

    override fun onDestroy() {
        // Cancels the pending name-success runnable and closes the sign-out dialog before the
        // presenter and base class are torn down.
        pendingNameSuccessRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingNameSuccessRunnable = null
        editNameDialog = null
        signOutDialog?.dismiss()
        signOutDialog = null
        presenter.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * Request code matched in onActivityResult for the deactivation screen.
         */
        private const val REQ_DEACTIVATE_ACCOUNT = 0x2001
        private const val MOBILE_BIND_ACTION_TAG = "mobile_bind_action"
        private const val KEY_SHOULD_REFRESH_AFTER_MOBILE_BIND = "should_refresh_after_mobile_bind"
        /**
         * Sleep after logout, which keeps the loading dialog up at least this long after logout
         * returns.
         */
        private const val SIGN_OUT_DELAY_MS = 1000L
    }
}
