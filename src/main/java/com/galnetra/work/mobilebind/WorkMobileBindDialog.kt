/*
 * Runs a full-screen, two-step mobile binding dialog: the user types a mobile number, requests a
 * code, then types the code, with analytics reported at each step. Factory.create builds a
 * non-cancelable Dialog, inflates the layout, wraps it in this controller and shows it. User
 * actions reach the host through Callbacks, and the host reports back through onCodeSent,
 * showRequestError, resetLoading and dismiss. The fields step, isSending, isVerifying and
 * countdownSeconds decide which actions may run. The countdown, focus retries and keyboard
 * scrolling are driven from one main-looper Handler, and the dismiss listener cancels its pending
 * work.
 */
package com.galnetra.work.mobilebind

import android.alibaba.support.analytics.PageTrackInfo
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galnetra.android.app.R
import unnamed.FontManager
import unnamed.MobileBindTracker

/**
 * Only the Factory can construct this. All views are looked up once from rootView, so the layout
 * must contain every id used below.
 */
class WorkMobileBindDialog private constructor(
    private val dialog: Dialog,
    rootView: View,
    private val callbacks: Callbacks,
    private val bindFrom: String
) {
    private val context: Context = dialog.context
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The layout root must itself be a ScrollView, or this cast throws ClassCastException during
     * construction.
     */
    private val scrollView = rootView as ScrollView
    private val titleView: TextView = rootView.findViewById(R.id.work_mobile_bind_title)
    private val descView: TextView = rootView.findViewById(R.id.work_mobile_bind_desc)
    private val backButton: ImageButton = rootView.findViewById(R.id.work_mobile_bind_back)
    private val phoneBox: View = rootView.findViewById(R.id.work_mobile_bind_phone_box)
    private val phoneInput: EditText = rootView.findViewById(R.id.work_mobile_bind_phone_input)
    private val phoneClearButton: ImageButton = rootView.findViewById(R.id.work_mobile_bind_phone_clear)
    private val phoneDivider: View = rootView.findViewById(R.id.work_mobile_bind_phone_divider)
    private val sendCodeButton: TextView = rootView.findViewById(R.id.work_mobile_bind_send_code)
    private val codeRow: View = rootView.findViewById(R.id.work_mobile_bind_code_row)
    private val codeInput: WorkMobileBindCodeInputView = rootView.findViewById(R.id.work_mobile_bind_code_input)
    private val resendView: TextView = rootView.findViewById(R.id.work_mobile_bind_resend)
    private val loadingView: ProgressBar = rootView.findViewById(R.id.work_mobile_bind_loading)
    private val errorView: TextView = rootView.findViewById(R.id.work_mobile_bind_error)
    private var step = Step.PHONE
    private var isSending = false
    private var isVerifying = false
    private var countdownRunnable: Runnable? = null
    /**
     * While above zero this blocks resendCode. stopCountdown resets it to zero.
     */
    private var countdownSeconds = 0
    private var pageTrackInfo: PageTrackInfo? = null
    /**
     * Together with codeTrackSent, this makes each exposure event fire at most once per dialog
     * instance.
     */
    private var exposureTracked = false
    private var codeTrackSent = false
    /**
     * Holds only the most recent delayed focus retry, so hideKeyboard can cancel it before it
     * reopens the keyboard.
     */
    private var pendingFocusRunnable: Runnable? = null

    // Keeps the active action button above the soft keyboard when the layout resizes.
    private val keyboardScrollListener = ViewTreeObserver.OnGlobalLayoutListener {
        // In the code step the resend label is the target; in the phone step it is the send
        // button.
        val target = if (codeRow.visibility == View.VISIBLE) resendView else sendCodeButton
        // A zero size means the target is GONE or not yet laid out, so there is nothing to
        // measure.
        if (target.width == 0 || target.height == 0) {
            return@OnGlobalLayoutListener
        }
        // Example: ancestor offset 200, top 300 and height 48 give a bottom of 548 in
        // scroll-content coordinates.
        val targetBottom = getOffsetInScroll(target) + target.top + target.height
        val visibleBottom = scrollView.scrollY + scrollView.height
        // Continuing the example: visibleBottom 500 and a 24 px margin (12dp at density 2) give an
        // overlap of 72, so the view scrolls down by 72 px.
        val overlap = targetBottom + dpToPx(12f) - visibleBottom
        if (overlap > 0) {
            scrollView.smoothScrollBy(0, overlap)
        }
    }

    init {
        titleView.typeface = FontManager.getSemiBoldTypeface()
        sendCodeButton.typeface = FontManager.getSemiBoldTypeface()
        backButton.setOnClickListener { onBackPressed() }
        // Every edit refreshes the clear button, drops any stale error and re-evaluates whether
        // sending is allowed.
        phoneInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                refreshState()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
        phoneClearButton.setOnClickListener {
            MobileBindTracker.reportBindClearClick(bindFrom)
            phoneInput.setText("")
            showKeyboard(phoneInput)
        }
        sendCodeButton.setOnClickListener { sendCode() }
        resendView.setOnClickListener { resendCode() }
        // Typing into the code field hides any previous error.
        codeInput.onCodeChanged = {
            setErrorMessage(null)
        }
        // Verification starts as soon as the code is complete; there is no separate submit button.
        codeInput.onCodeCompleted = { verifyCode(it) }
        scrollView.viewTreeObserver.addOnGlobalLayoutListener(keyboardScrollListener)
        // Removing all handler callbacks also kills any countdown tick or focus retry still
        // queued. The page info captured in show is handed back to the tracker.
        dialog.setOnDismissListener {
            stopCountdown()
            handler.removeCallbacksAndMessages(null)
            scrollView.viewTreeObserver.removeOnGlobalLayoutListener(keyboardScrollListener)
            MobileBindTracker.setHostPageInfo(pageTrackInfo)
            pageTrackInfo = null
        }
        showPhoneStep()
    }

    fun show() {
        // Saved here so the dismiss listener can restore it afterwards.
        pageTrackInfo = MobileBindTracker.getPageTrackInfo()
        dialog.show()
        setupWindow()
        trackExposure()
        // The posted request runs after the next layout, and the delayed copy repeats it 120 ms
        // later. Only the delayed one is stored for cancellation.
        phoneInput.post { showKeyboard(phoneInput) }
        val runnable = Runnable { showKeyboard(phoneInput) }
        handler.postDelayed(runnable, FOCUS_DELAY_MILLIS)
        pendingFocusRunnable = runnable
    }

    fun isShowing(): Boolean = dialog.isShowing

    /**
     * Called by the host after a send succeeds, for both the first send and resends. A null
     * cooldown falls back to 60 seconds.
     */
    fun onCodeSent(cooldownSeconds: Int?) {
        showCodeStep()
        if (!codeTrackSent) {
            codeTrackSent = true
            MobileBindTracker.reportBindCodeExposure(bindFrom)
        }
        // Sending is cleared before the countdown starts, because startCountdown then disables and
        // relabels resendView over whatever setSendingState wrote.
        setSendingState(false)
        startCountdown(cooldownSeconds ?: DEFAULT_COUNTDOWN_SECONDS)
        codeInput.post { focusCodeInput() }
        val runnable = Runnable { codeInput.requestInputFocus() }
        handler.postDelayed(runnable, FOCUS_DELAY_MILLIS)
        pendingFocusRunnable = runnable
    }

    /**
     * Clears both busy flags so either step can retry, then shows the message.
     */
    fun showRequestError(message: String) {
        setSendingState(false)
        setVerifyingState(false)
        setErrorMessage(message)
    }

    /**
     * The dismiss listener performs the remaining cleanup.
     */
    fun dismiss() {
        stopCountdown()
        dialog.dismiss()
    }

    /**
     * Cancels the pending focus retry first so the keyboard does not reappear. When nothing has
     * focus, the decor view's token is used.
     */
    fun hideKeyboard() {
        pendingFocusRunnable?.let(handler::removeCallbacks)
        pendingFocusRunnable = null
        val focused = dialog.currentFocus
        focused?.clearFocus()
        val token = focused?.windowToken ?: dialog.window?.decorView?.windowToken
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        if (token != null && imm != null) {
            imm.hideSoftInputFromWindow(token, 0)
        }
    }

    private fun setupWindow() {
        // Does nothing if the dialog has no window.
        val window = dialog.window ?: return
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // ADJUST_RESIZE shrinks the window when the keyboard opens, which triggers the global
        // layout listener that scrolls the active button into view.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
    }

    private fun showCodeStep() {
        step = Step.CODE
        titleView.text = context.getString(R.string.work_mobile_bind_code_title)
        // The description embeds the country-code string, a space and the digits-only number.
        descView.text = context.getString(
            R.string.work_mobile_bind_code_desc,
            context.getString(R.string.work_mobile_bind_country_code_cn) + " " + getPhoneDigits()
        )
        phoneBox.visibility = View.GONE
        phoneDivider.visibility = View.GONE
        sendCodeButton.visibility = View.GONE
        codeRow.visibility = View.VISIBLE
        // Hides any spinner left over from an earlier verification.
        setVerifyingState(false)
    }

    private fun showPhoneStep() {
        step = Step.PHONE
        titleView.text = context.getString(R.string.work_mobile_bind_title)
        descView.text = context.getString(R.string.work_mobile_bind_desc)
        phoneBox.visibility = View.VISIBLE
        phoneDivider.visibility = View.VISIBLE
        sendCodeButton.visibility = View.VISIBLE
        codeRow.visibility = View.GONE
        loadingView.visibility = View.GONE
        updateClearButton()
        // Runs after step is PHONE, so setSendingState relabels the send button rather than the
        // resend label.
        resetLoading()
    }

    private fun sendCode() {
        // Ignored outside the phone step or while a send is in flight. An invalid number shows an
        // error instead of sending.
        if (step != Step.PHONE || isSending) {
            return
        }
        val mobile = getPhoneDigits()
        if (!validatePhone(mobile)) {
            return
        }
        MobileBindTracker.reportSendClick(bindFrom, COUNTRY_CODE)
        setErrorMessage(null)
        // Set before the callback, so repeated taps are ignored until onCodeSent, showRequestError
        // or resetLoading clears it.
        setSendingState(true)
        callbacks.onSendCode(COUNTRY_CODE, mobile)
    }

    private fun resendCode() {
        // A resend is possible only after the countdown reaches zero, and only when no send is
        // pending. Any partial code is cleared first.
        if (step != Step.CODE || countdownSeconds > 0 || isSending) {
            return
        }
        val mobile = getPhoneDigits()
        if (!validatePhone(mobile)) {
            return
        }
        MobileBindTracker.reportResendClick(bindFrom, COUNTRY_CODE)
        setErrorMessage(null)
        codeInput.clear()
        setSendingState(true)
        callbacks.onSendCode(COUNTRY_CODE, mobile)
    }

    private fun verifyCode(code: String) {
        // isVerifying stays true until showRequestError, showCodeStep or a back press clears it,
        // so a second completed code is ignored meanwhile.
        if (step != Step.CODE || isVerifying) {
            return
        }
        val mobile = getPhoneDigits()
        if (!validatePhone(mobile)) {
            return
        }
        MobileBindTracker.reportSubmitClick(bindFrom, COUNTRY_CODE)
        setErrorMessage(null)
        setVerifyingState(true)
        callbacks.onVerifyCode(COUNTRY_CODE, mobile, code)
    }

    private fun validatePhone(mobile: String): Boolean {
        // The pattern needs exactly 11 digits, a leading 1 and a second digit from 3 to 9. For
        // example, 13812345678 passes and 12812345678 fails.
        if (PHONE_PATTERN.matches(mobile)) {
            return true
        }
        setErrorMessage(context.getString(R.string.work_mobile_bind_invalid_mobile))
        return false
    }

    private fun startCountdown(seconds: Int) {
        // Cancels any earlier countdown so that only one ticking runnable exists.
        stopCountdown()
        // A zero or negative cooldown becomes 1 second. With 3, the label shows 3, 2 and 1 at 0, 1
        // and 2 seconds; at 3 seconds the plain resend label returns.
        countdownSeconds = seconds.coerceAtLeast(1)
        resendView.isEnabled = false
        val runnable = object : Runnable {
            override fun run() {
                if (countdownSeconds <= 0) {
                    // The label stays disabled if a send is still in flight.
                    resendView.isEnabled = !isSending
                    resendView.text = context.getString(R.string.work_mobile_bind_resend)
                    countdownRunnable = null
                    return
                }
                resendView.text = context.getString(R.string.work_mobile_bind_resend_countdown, countdownSeconds)
                countdownSeconds -= 1
                handler.postDelayed(this, ONE_SECOND_MILLIS)
            }
        }
        countdownRunnable = runnable
        // The first tick runs immediately, so the initial number appears without waiting a second.
        handler.post(runnable)
    }

    private fun stopCountdown() {
        countdownRunnable?.let(handler::removeCallbacks)
        countdownRunnable = null
        countdownSeconds = 0
    }

    /**
     * Lets the host re-enable sending, for example after a failure, without showing an error.
     */
    fun resetLoading() {
        setSendingState(false)
    }

    private fun setSendingState(sending: Boolean) {
        isSending = sending
        // In the code step the resend label is touched only when no countdown is running, so the
        // countdown text is never overwritten.
        if (step == Step.PHONE) {
            sendCodeButton.text = context.getString(
                if (sending) R.string.work_mobile_bind_sending_code else R.string.work_mobile_bind_get_code
            )
            updateSendButton()
        } else if (countdownSeconds <= 0) {
            resendView.text = context.getString(
                if (sending) R.string.work_mobile_bind_sending_code else R.string.work_mobile_bind_resend
            )
            resendView.isEnabled = !sending
        }
    }

    private fun setVerifyingState(verifying: Boolean) {
        isVerifying = verifying
        loadingView.visibility = if (verifying) View.VISIBLE else View.GONE
    }

    private fun setErrorMessage(message: String?) {
        errorView.text = message.orEmpty()
        // A null or blank message hides the error view entirely.
        errorView.visibility = if (message.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    private fun trackExposure() {
        if (exposureTracked) {
            return
        }
        exposureTracked = true
        MobileBindTracker.reportPhoneExposure(bindFrom)
    }

    private fun onBackPressed() {
        // From the code step, back returns to the phone step and keeps the typed number. From the
        // phone step, it asks the host to sign out.
        if (step == Step.CODE) {
            MobileBindTracker.reportBindBackClick(bindFrom, "code")
            stopCountdown()
            codeInput.clear()
            setErrorMessage(null)
            setVerifyingState(false)
            showPhoneStep()
            phoneInput.post { showKeyboard(phoneInput) }
        } else {
            MobileBindTracker.reportBindBackClick(bindFrom, "phone")
            callbacks.onRequestSignOut()
        }
    }

    private fun refreshState() {
        updateClearButton()
        setErrorMessage(null)
        updateSendButton()
    }

    private fun updateClearButton() {
        val hasPhone = !phoneInput.text.isNullOrEmpty()
        // The clear button is shown only in the phone step and only when there is text.
        phoneClearButton.visibility = if (hasPhone && step == Step.PHONE) View.VISIBLE else View.GONE
    }

    private fun updateSendButton() {
        val mobile = getPhoneDigits()
        // The send button is enabled only for a valid number while no send is pending.
        sendCodeButton.isEnabled = mobile.matches(PHONE_PATTERN) && !isSending
    }

    private fun getPhoneDigits(): String {
        // Strips every non-digit, so "138 1234-5678" becomes "13812345678". Null text yields an
        // empty string.
        return phoneInput.text?.toString()?.filter(Char::isDigit).orEmpty()
    }

    private fun showKeyboard(target: View) {
        target.requestFocus()
        // Returns silently when no InputMethodManager is available.
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun focusCodeInput() {
        codeInput.requestInputFocus()
        // Asks the ancestors, including the ScrollView, to scroll the whole code input into view.
        codeInput.requestRectangleOnScreen(Rect(0, 0, codeInput.width, codeInput.height), true)
    }

    // Sums the tops of the ancestors between the child and the scroll content.
    private fun getOffsetInScroll(child: View): Int {
        var offset = 0
        var current = child.parent as? View
        val content = scrollView.getChildAt(0)
        // The loop stops at the scroll content child, so the offset is relative to the content.
        // The caller adds the child's own top.
        while (current != null && current !== content && current !== scrollView) {
            offset += current.top
            current = current.parent as? View
        }
        return offset
    }

    private fun dpToPx(dp: Float): Int {
        // Rounds to the nearest pixel: 12dp at density 2.75 is 33.0, plus 0.5 gives 33.5, which
        // truncates to 33.
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    enum class Step {
        PHONE,
        CODE
    }

    interface Callbacks {
        fun onSendCode(countryCode: String, mobile: String)

        fun onVerifyCode(countryCode: String, mobile: String, code: String)

        fun onRequestSignOut()
    }

    companion object Factory {
        private const val COUNTRY_CODE = "86"
        private const val DEFAULT_COUNTDOWN_SECONDS = 60
        private const val ONE_SECOND_MILLIS = 1000L
        private const val FOCUS_DELAY_MILLIS = 120L
        private const val CODE_LENGTH = 6
        private val PHONE_PATTERN = Regex("^1[3-9]\\d{9}$")

        fun create(context: Context, callbacks: Callbacks, bindFrom: String): WorkMobileBindDialog {
            // Back key and outside taps cannot cancel the dialog. Leaving it goes only through the
            // in-layout back button or a host call.
            val dialog = Dialog(context, android.R.style.Theme_Material_NoActionBar)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            // The view is inflated without a parent, so full-size layout params are set
            // explicitly.
            val rootView = LayoutInflater.from(context).inflate(R.layout.dialog_work_mobile_bind, null)
            rootView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // The controller is built before setContentView and is shown at once, so callers
            // receive a dialog that is already visible.
            val controller = WorkMobileBindDialog(dialog, rootView, callbacks, bindFrom)
            dialog.setContentView(rootView)
            controller.show()
            return controller
        }

        fun createFromFragment(fragment: Fragment, callbacks: Callbacks, bindFrom: String): WorkMobileBindDialog? {
            // Returns null when the fragment has no context.
            val context = fragment.context ?: return null
            return create(context, callbacks, bindFrom)
        }

        @JvmStatic
        fun getDefaultCodeLength(): Int = CODE_LENGTH
    }
}
