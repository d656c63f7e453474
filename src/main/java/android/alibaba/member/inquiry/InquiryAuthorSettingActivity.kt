/*
 * Manages whether a Gmail account is authorized as an inquiry channel, next to the signed-in
 * account's email. On creation it binds views, shows the member email and asks GmailAuthHelper for
 * the current authorization status, which sets the switch and the Gmail account text. Tapping the
 * switch area never flips the switch directly. Turning off opens a confirmation dialog that leads
 * to cancelGmailAuth, and turning on starts authorization through MemberInterface. The switch and
 * account text change only inside these async callbacks.
 */
package android.alibaba.member.inquiry

import android.alibaba.member.base.MemberInterface
import android.alibaba.member.inquiry.gmail.GmailAuthHelper
import android.alibaba.member.inquiry.view.InquirySettingNavigationView
import android.alibaba.support.analytics.UTPageTrackInfo
import android.alibaba.support.base.activity.ParentBaseActivity
import android.content.Intent
import android.nirvana.core.bus.route.annotation.RouteScheme
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.galnetra.android.app.R
import com.alibaba.intl.android.toggle.DPLSwitch

import java.util.UUID

import unnamed.AccioDPLToast
import unnamed.AccioDialogBuilder
import unnamed.AccioInputTracker
import unnamed.WorkStringUtils

@RouteScheme(scheme_host = ["inquiryAuthorSetting"])
class InquiryAuthorSettingActivity : ParentBaseActivity() {

    /**
     * Every view below is bound in initViews, so calling a public setter before onCreate has run
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var navigationView: InquirySettingNavigationView
    private lateinit var llChannelsContainer: LinearLayout
    private lateinit var switchGmailContainer: FrameLayout
    private lateinit var switchGmail: DPLSwitch
    private lateinit var tvGmailAccount: TextView
    private lateinit var tvGmailDesc: TextView
    private lateinit var tvAlibabaAccount: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inquiry_author_setting)
        initViews()
        initData()
    }

    private fun initViews() {
        navigationView = findViewById(R.id.inquiry_setting_navigation)
        navigationView.adjustHeight()
        navigationView.setTitle(getString(R.string.accio_authorize_inquiry_channels))
        navigationView.setBackClickListener { finish() }

        llChannelsContainer = findViewById(R.id.inquiry_setting_ll_container)
        switchGmailContainer = findViewById(R.id.inquiry_setting_switch_gmail_container)
        switchGmail = findViewById(R.id.inquiry_setting_switch_gmail)
        // The container takes the tap and passes the opposite of the current state as the
        // requested change.
        switchGmailContainer.setOnClickListener {
            onGmailSwitchChanged(!switchGmail.isChecked)
        }
        tvGmailAccount = findViewById(R.id.inquiry_setting_gmail_account)
        tvGmailDesc = findViewById(R.id.inquiry_setting_gmail_description)
        tvAlibabaAccount = findViewById(R.id.inquiry_setting_alibaba_account)
    }

    private fun initData() {
        // The account email is shown first; the Gmail status arrives later through a callback.
        setAlibabaAccount(getAlibabaAccount())
        fetchGmailAuthStatus()
    }

    fun setAlibabaAccount(account: String) {
        tvAlibabaAccount.text = account
    }

    /**
     * A blank account drops the description's top margin so no gap is left. Otherwise the margin
     * is 8dp in pixels, for example 8 × 2.75 density = 22 px. The margin changes only when the
     * params are ConstraintLayout params.
     */
    fun setGmailAccount(account: String) {
        tvGmailAccount.text = account
        val layoutParams = tvGmailDesc.layoutParams
        if (layoutParams is ConstraintLayout.LayoutParams) {
            if (WorkStringUtils.isBlank(account)) {
                layoutParams.topMargin = 0
            } else {
                layoutParams.topMargin = (8 * resources.displayMetrics.density).toInt()
            }
            tvGmailDesc.layoutParams = layoutParams
        }
    }
    fun setGmailSwitchChecked(isChecked: Boolean, animate: Boolean = true) {
        switchGmail.setChecked(isChecked, animate)
    }

    private fun getAlibabaAccount(): String {
        val userInfo = MemberInterface.getInstance().getAccountInfo()
        // Returns an empty string when there is no account info or its email is null or empty.
        return if (userInfo != null && !userInfo.email.isNullOrEmpty()) {
            userInfo.email ?: ""
        } else {
            ""
        }
    }

    private fun getGmailAccount(): String {
        return getString(R.string.accio_inquiry_setting_gmail_account)
    }

    /**
     * Turning off needs confirmation; turning on goes straight to authorization.
     */
    private fun onGmailSwitchChanged(newChecked: Boolean) {
        if (!newChecked) {
            showDisconnectEmailDialog()
            return
        }
        showGmailPermissionDialog()
    }

    private fun showDisconnectEmailDialog() {
        // Only the positive button triggers cancelGmailAuth; the negative action runs no code.
        val dialog = AccioDialogBuilder(this)
            .setTitle(R.string.accio_inquiry_disconnect_title)
            .setMessage(R.string.accio_inquiry_disconnect_desc)
            .setPositiveButton(R.string.accio_inquiry_disconnect_btn) {
                cancelGmailAuth()
            }
            .setNegativeButton(R.string.accio_ai_tool_bar_cancel) {

            }
        dialog.show()
    }

    private fun showGmailPermissionDialog() {
        // Events are tagged "setting". Cancel and error both record "N", and success records "Y".
        // onSkip records nothing and leaves the switch as it was.
        AccioInputTracker.trackGoogleAuthStart("setting")
        MemberInterface.getInstance().requestGmailAuthorization(this, true, object : MemberInterface.GmailAuthorizationCallback {
            override fun onCancel() {
                AccioInputTracker.trackGoogleAuthResult("setting", "N")
            }

            override fun onSkip() {
            }

            override fun onError(errorCode: String?, errorMessage: String?) {
                AccioInputTracker.trackGoogleAuthResult("setting", "N")
            }

            override fun onSuccess(email: String?, isAllAuthorized: Boolean) {
                AccioInputTracker.trackGoogleAuthResult("setting", "Y")
                setGmailSwitchChecked(true, animate = true)
                // A null email leaves the current account text and margin unchanged.
                email?.let { setGmailAccount(it) }
            }
        })
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to MemberInterface.handleActivityResult after the superclass call.
        MemberInterface.getInstance().handleActivityResult(requestCode, resultCode, data)
    }

    private fun fetchGmailAuthStatus() {
        GmailAuthHelper.getInstance(this).checkAuthStatus(object : GmailAuthHelper.GmailAuthStatusCallback {
            override fun onError(error: Exception) {

            }

            override fun onStatusResult(isAuthorized: Boolean, email: String?, isFromCache: Boolean) {
                // Cached results are applied without animation and fresh ones with animation. A
                // null or empty email clears the account text and its margin.
                setGmailSwitchChecked(isAuthorized, !(isFromCache))
                if (!email.isNullOrEmpty()) {
                    setGmailAccount(email)
                } else {
                    setGmailAccount("")
                }
            }
        })
    }

    private fun cancelGmailAuth() {
        // On success the switch turns off with animation, the account text is cleared and a toast
        // with an icon is shown. Errors run no code, so the switch keeps its state.
        GmailAuthHelper.getInstance(this).cancelAuth(object : GmailAuthHelper.CancelAuthCallback {
            override fun onError(error: Exception) {

            }

            override fun onSuccess() {
                setGmailSwitchChecked(false,true)
                setGmailAccount("")
                AccioDPLToast.showWithIcon(
                    this@InquiryAuthorSettingActivity,
                    getString(R.string.accio_inquiry_disconnected_toast),
                    R.drawable.accio_ic_inquirt_setting_disconnect_toast
                )
            }
        })
    }

    override fun getPageInfo(): UTPageTrackInfo {
        // Each call makes a new UUID and uses it as both the page id and the page track id.
        return UTPageTrackInfo(TRACK_PAGE_INQUIRY_CHANNELS).apply {
            val id = UUID.randomUUID().toString()
            setPageId(id)
            setPageTrackId(id)
        }
    }

    companion object {
        const val TRACK_PAGE_INQUIRY_CHANNELS = "inquiryChannels"
    }
}
