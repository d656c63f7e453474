/*
 * Shows the account deactivation notice and a confirm button that starts account deletion through
 * DeleteAccountUtil's dialog. initBodyControl binds the notice text and the click listener, and
 * the click opens the dialog. The deletion callbacks set isSubmitting and show a loading dialog,
 * then post a result runnable on the main handler. That runnable dismisses the loading dialog and
 * calls processResult, which shows a toast and, on success, routes home and finishes. onDestroy
 * cancels any runnable still pending, and every analytics event is sent with the same lazily built
 * pageInfo.
 */
package com.galnetra.android.home.settings.account

import android.alibaba.member.util.DeleteAccountUtil
import android.alibaba.support.analytics.PageTrackInfo
import android.alibaba.support.analytics.UTPageTrackInfo
import android.alibaba.track.base.model.TrackMap
import android.graphics.Typeface
import android.nirvana.core.bus.route.annotation.RouteScheme
import android.nirvana.core.bus.route.RouteConfig
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat

import com.galnetra.android.activities.BaseParentSecondaryActivity
import com.galnetra.android.app.R

import unnamed.EventTracker
import unnamed.FontManager
import unnamed.PreferenceHelper
import unnamed.ToastUtils
import unnamed.ViewUtil

@RouteScheme(scheme_host = ["accioDeactivateAccount"])
class DeactivateAccountActivity : BaseParentSecondaryActivity(), View.OnClickListener {

    private var btnConfirm: AppCompatButton? = null
    /**
     * Bound to the main looper so the delayed result runs on the UI thread and can be cancelled by
     * reference in onDestroy.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Each completion callback overwrites this, so onDestroy can cancel only the most recently
     * posted result.
     */
    private var pendingResultRunnable: Runnable? = null
    /**
     * True from onDeleteAccountStart until the result runnable runs; while true, confirm clicks
     * return without opening another dialog.
     */
    private var isSubmitting = false
    /**
     * Not saved in the Bundle, so a recreated activity sends the notice exposure event again.
     */
    private var hasExposed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityNavTitle(getString(R.string.setting_deactivate_account))
    }

    override fun getLayoutContent(): Int = R.layout.activity_deactivate_account

    override fun initBodyControl() {
        super.initBodyControl()
        ViewUtil.applyInsets(findViewById<View>(R.id.deactivate_account_content))
        findViewById<TextView>(R.id.tv_deactivate_title)?.typeface = FontManager.getSemiBoldTypeface()
        bindNoticeItems()
        btnConfirm = findViewById<AppCompatButton>(R.id.btn_confirm_deactivate)?.also { btn ->
            btn.typeface = FontManager.getSemiBoldTypeface()
            btn.setOnClickListener(this)
        }
    }

    /**
     * Item 3 gets a styled description built at runtime, while items 1, 2 and 4 take plain
     * strings.
     */
    private fun bindNoticeItems() {
        findViewById<TextView>(R.id.tv_deactivate_item1_title)?.typeface = FontManager.getSemiBoldTypeface()
        findViewById<TextView>(R.id.tv_deactivate_item2_title)?.typeface = FontManager.getSemiBoldTypeface()
        findViewById<TextView>(R.id.tv_deactivate_item3_title)?.typeface = FontManager.getSemiBoldTypeface()
        findViewById<TextView>(R.id.tv_deactivate_item4_title)?.typeface = FontManager.getSemiBoldTypeface()
        findViewById<TextView>(R.id.tv_deactivate_item1_desc)?.setText(R.string.deactivate_account_item1_desc)
        findViewById<TextView>(R.id.tv_deactivate_item2_desc)?.setText(R.string.deactivate_account_item2_desc)
        findViewById<TextView>(R.id.tv_deactivate_item4_desc)?.setText(R.string.deactivate_account_item4_desc)
        val bold = getString(R.string.deactivate_account_item3_desc_emphasis)
        val rest = getString(R.string.deactivate_account_item3_desc_rest)
        val builder = SpannableStringBuilder()
        builder.append(bold)
        // Both spans cover indices 0 to bold.length, so an emphasis string of 5 characters styles
        // indices 0–4. EXCLUSIVE_EXCLUSIVE keeps the space and rest appended afterwards from
        // inheriting the bold style or colour.
        builder.setSpan(StyleSpan(Typeface.BOLD), 0, bold.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.accio_on_primary)), 0, bold.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.append(" ")
        builder.append(rest)
        findViewById<TextView>(R.id.tv_deactivate_item3_desc)?.text = builder
    }

    override fun onClick(v: View) {
        if (v.id == R.id.btn_confirm_deactivate) onConfirmClicked()
    }

    override fun onResume() {
        super.onResume()
        // onResume runs on every return to the screen, and this flag limits the exposure event to
        // the first one.
        if (!hasExposed) {
            hasExposed = true
            EventTracker.sendClickEvent(pageInfo, EVENT_NOTICE_EXPOSE)
        }
    }

    private fun onConfirmClicked() {
        if (isSubmitting) return
        EventTracker.sendEventWithoutMap(pageInfo, EVENT_CONFIRM_CLICK)
        DeleteAccountUtil.showDeleteAccountDialog(this, object : DeleteAccountUtil.OnDialogButtonListener {
            override fun onDialogShown() {
                EventTracker.sendClickEvent(pageInfo, EVENT_DIALOG_EXPOSE)
            }

            // The button label from the dialog is forwarded unchanged as the "button" property.
            override fun onDialogButton(button: String) {
                val map = TrackMap()
                map.put("button", button)
                EventTracker.sendEvent(pageInfo, EVENT_DIALOG_CLICK, map)
            }
        }, object : DeleteAccountUtil.OnDeleteAccountListener {
            override fun onDeleteAccountStart() {
                isSubmitting = true
                showDialogLoading()
            }

            override fun onDeleteAccountComplete(
                success: Boolean, errorCode: String?, type: String?, errorMsg: String?, elapsedMs: Long
            ) {
                // Tracking is sent at once, before any delay and whether or not the activity is
                // still alive.
                trackSubmitResult(success, errorCode, type, elapsedMs)
                val runnable = Runnable {
                    // The activity may have finished or been destroyed during the delay, and in
                    // that case the result is dropped.
                    if (!isFinishing && !isDestroyed) {
                        dismissDialogLoading()
                        isSubmitting = false
                        processResult(success, errorMsg)
                    }
                }
                pendingResultRunnable = runnable
                // On success the loading dialog stays up for 1000 ms before the result shows. A
                // failure is handled on the next main-loop pass.
                val delay = if (success) SUCCESS_DELAY_MS else 0L
                mainHandler.postDelayed(runnable, delay)
            }
        }
        )
    }

    private fun processResult(success: Boolean, errorMsg: String? = null) {
        // Guards against calls from anywhere other than the checked runnable.
        if (isFinishing || isDestroyed) return
        when {
            success -> ToastUtils.showToast(this, R.string.deactivate_account_success, Toast.LENGTH_SHORT)
            // A non-blank message from the deletion call is shown as is. A null or blank one falls
            // back to the generic failure string.
            !errorMsg.isNullOrBlank() -> ToastUtils.showTextToast(this, errorMsg, Toast.LENGTH_SHORT)
            else -> ToastUtils.showToast(this, R.string.deactivate_account_fail, Toast.LENGTH_SHORT)
        }
        if (success) {
            // 标记为未登录并跳回首页。
            PreferenceHelper.putString(this, "signed", "false")
            // Tells any caller that started this screen for a result that deletion succeeded.
            setResult(RESULT_OK)
            RouteConfig.getInstance().getRouteApi().jumpPage(this, "enalibaba://home")
            finish()
        }
    }

    private fun trackSubmitResult(success: Boolean, errorCode: String?, errorType: String?, elapsedMs: Long) {
        val map = TrackMap()
        map.put("elapsedMs", elapsedMs.toString())
        if (success) {
            EventTracker.sendEventOrEmpty(pageInfo, EVENT_SUBMIT_SUCCESS, map)
        } else {
            // Null error fields are sent as "unknown", so the failure event always has both keys.
            map.put("errorCode", errorCode ?: "unknown")
            map.put("errorType", errorType ?: "unknown")
            EventTracker.sendEventOrEmpty(pageInfo, EVENT_SUBMIT_FAIL, map)
        }
    }

    override fun onDestroy() {
        // Removing the pending runnable stops it from running against this instance after
        // destruction.
        pendingResultRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingResultRunnable = null
        super.onDestroy()
    }

    override fun getPageInfo(): PageTrackInfo {
        // Created once and then reused, so every event from this instance shares one page record.
        if (mPageTrackInfo == null) {
            mPageTrackInfo = UTPageTrackInfo(PAGE_NAME)
        }
        return mPageTrackInfo
    }

    companion object {
        private const val PAGE_NAME = "Page_AccountDeactivate"
        const val EVENT_ENTRY_CLICK = ":::accio_account.deactivate_entry_clk"
        private const val EVENT_NOTICE_EXPOSE = ":::accio_account.deactivate_notice_exp"
        private const val EVENT_CONFIRM_CLICK = ":::accio_account.deactivate_confirm_clk"
        private const val EVENT_DIALOG_EXPOSE = ":::accio_account.deactivate_dialog_exp"
        private const val EVENT_DIALOG_CLICK = ":::accio_account.deactivate_dialog_clk"
        private const val EVENT_SUBMIT_SUCCESS = ":::accio_account.deactivate_submit_succ"
        private const val EVENT_SUBMIT_FAIL = ":::accio_account.deactivate_submit_fail"
        private const val SUCCESS_DELAY_MS = 1000L
    }
}
