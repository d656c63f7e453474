/*
 * Runs a mobile-number binding flow in two network steps, driven by a dialog that onCreate builds
 * and wires to the callbacks object. Sending a code calls the repository on the IO dispatcher,
 * keeps the returned verify token and reports how long the call took to MobileBindTracker.
 * Verifying passes that token to bindMobile, and MobileBindPresentationPolicy maps the result to
 * one of three outcomes: close with a toast, or keep the dialog open with an error. The
 * verifyToken and requestRunning fields tie the steps together: verification needs a token from an
 * earlier send, and one flag blocks new requests while either call is running.
 */
package com.galnetra.work.mobilebind

import android.nirvana.core.bus.route.annotation.RouteScheme
import android.os.Bundle
import android.os.SystemClock
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.galnetra.android.app.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AccioDPLToast as AppToast
import unnamed.MobileBindTracker

@RouteScheme(scheme_host = ["accioMobileBind"])
class AccioWorkMobileBindActivity : FragmentActivity() {

    /**
     * Built lazily, so the repository is only created when the first send or verify request needs
     * it.
     */
    private val repository: AccioWorkMobileBindRepository by lazy {
        AccioWorkMobileBindRepository(this)
    }

    /**
     * Set in onCreate and cleared in onDestroy; every use goes through ?., so an update that
     * arrives with no dialog does nothing.
     */
    private var dialog: WorkMobileBindDialog? = null
    /**
     * Stays empty until a send returns a non-blank token. A later send that returns a blank token
     * leaves the earlier token in place.
     */
    private var verifyToken: String = ""
    /**
     * One guard covers both requests, so a verify tapped while a send is running is dropped. It is
     * only read and written on the main thread, because lifecycleScope launches on the main
     * dispatcher.
     */
    private var requestRunning: Boolean = false

    private val callbacks = object : WorkMobileBindDialog.Callbacks {
        // Closing the activity is the whole sign-out; onDestroy then dismisses the dialog.
        override fun onRequestSignOut() {
            finish()
        }

        override fun onSendCode(countryCode: String, mobile: String) {
            if (requestRunning) return
            requestRunning = true
            // elapsedRealtime is monotonic, so the reported durations are not affected by changes
            // to the wall clock.
            val startedAt = SystemClock.elapsedRealtime()

            lifecycleScope.launch {
                try {
                    // The network call runs on IO; the code after it resumes on the main thread,
                    // where it can touch the dialog and fields.
                    val result = withContext(Dispatchers.IO) {
                        repository.sendVerificationCode(
                            countryCode = countryCode,
                            mobile = mobile,
                            purpose = "LOGIN",
                        )
                    }
                    val duration = SystemClock.elapsedRealtime() - startedAt
                    // A blank token is treated as a failed send, even though nothing was thrown,
                    // and is reported with no error code.
                    if (result.verifyToken.isBlank()) {
                        MobileBindTracker.reportSendCodeFail(
                            bindFrom = "settings",
                            countryCode = countryCode,
                            elapsedMs = duration,
                            errorCode = null,
                            errorType = "unconfirmed",
                        )
                        dialog?.showRequestError(getString(R.string.work_mobile_bind_send_failed))
                    } else {
                        verifyToken = result.verifyToken
                        MobileBindTracker.reportSendCodeSuccess(
                            bindFrom = "settings",
                            countryCode = countryCode,
                            elapsedMs = duration,
                        )
                        // Passes the resend delay from the server to the dialog.
                        dialog?.onCodeSent(result.resendAfterSeconds)
                    }
                } catch (error: Throwable) {
                    // Cancellation, for example when lifecycleScope is cancelled at destroy, is
                    // rethrown so it is not reported or shown as a send failure.
                    if (error is CancellationException) {
                        throw error
                    }
                    val duration = SystemClock.elapsedRealtime() - startedAt
                    MobileBindTracker.reportSendCodeFail(
                        bindFrom = "settings",
                        countryCode = countryCode,
                        elapsedMs = duration,
                        errorCode = MobileBindTracker.extractErrorCode(error),
                        errorType = MobileBindTracker.classifyBindError(error),
                    )
                    val errorCode = MobileBindTracker.extractErrorCode(error)
                    // "1298": the mobile number is already bound to another account
                    if (errorCode == "1298") {
                        // For this code the dialog stays open without an inline error: the
                        // keyboard and loading state are cleared and a warning toast is shown
                        // instead.
                        dialog?.hideKeyboard()
                        dialog?.resetLoading()
                        AppToast.showWarning(
                            this@AccioWorkMobileBindActivity,
                            getString(R.string.work_mobile_bind_mobile_occupied_toast),
                        )
                    } else {
                        // For any other error, the policy picks either raw text or a string
                        // resource, and message() turns it into text.
                        dialog?.showRequestError(message(MobileBindPresentationPolicy.sendErrorMessage(error)))
                    }
                } finally {
                    // Runs on success, on failure and on cancellation, so the guard is always
                    // released.
                    requestRunning = false
                }
            }
        }

        override fun onVerifyCode(countryCode: String, mobile: String, code: String) {
            if (requestRunning) return
            // Verifying before a successful send shows an error without setting the guard or
            // starting a request.
            if (verifyToken.isBlank()) {
                dialog?.showRequestError(getString(R.string.work_mobile_bind_no_verify_token))
                return
            }
            requestRunning = true
            val startedAt = SystemClock.elapsedRealtime()

            lifecycleScope.launch {
                try {
                    val result = withContext(Dispatchers.IO) {
                        // verifyToken is read when the call is made; it cannot change while the
                        // call runs, because the guard blocks a new send.
                        repository.bindMobile(
                            countryCode = countryCode,
                            mobile = mobile,
                            verifyToken = verifyToken,
                            code = code,
                        )
                    }
                    val duration = SystemClock.elapsedRealtime() - startedAt
                    // The when is exhaustive over the three outcomes, and each branch reports its
                    // result to the tracker once.
                    when (MobileBindPresentationPolicy.toSettingsOutcome(result)) {
                        MobileBindSettingsOutcome.BOUND -> {
                            MobileBindTracker.reportMobileBindSuccess(
                                bindFrom = "settings",
                                countryCode = countryCode,
                                elapsedMs = duration,
                            )
                            val toast = MobileBindPresentationPolicy.toToastMessage(result)
                            val message = getString(toast.messageResId)
                            dialog?.hideKeyboard()
                            // The activity finishes before the toast appears, so the toast uses
                            // applicationContext.
                            finish()
                            // The icon chosen by the policy sets the toast style, so a bound
                            // result can still show a warning.
                            if (toast.icon == MobileBindToastIcon.WARNING) {
                                AppToast.showWarning(applicationContext, message)
                            } else {
                                AppToast.showSuccess(applicationContext, message)
                            }
                        }

                        // Occupied is reported with fixed code 1298. Unlike the send path, this
                        // branch closes the screen.
                        MobileBindSettingsOutcome.MOBILE_OCCUPIED -> {
                            MobileBindTracker.reportMobileBindFail(
                                bindFrom = "settings",
                                countryCode = countryCode,
                                elapsedMs = duration,
                                errorCode = "1298",
                                errorType = "mobile_occupied",
                            )
                            dialog?.hideKeyboard()
                            finish()
                            AppToast.showWarning(
                                applicationContext,
                                getString(R.string.work_mobile_bind_mobile_occupied_toast),
                            )
                        }

                        // Keeps the dialog and token so the user can try verifying again.
                        MobileBindSettingsOutcome.UNCONFIRMED -> {
                            MobileBindTracker.reportMobileBindFail(
                                bindFrom = "settings",
                                countryCode = countryCode,
                                elapsedMs = duration,
                                errorCode = null,
                                errorType = "unconfirmed",
                            )
                            dialog?.showRequestError(getString(R.string.work_mobile_bind_status_unconfirmed))
                        }
                    }
                } catch (error: Throwable) {
                    if (error is CancellationException) {
                        throw error
                    }
                    val duration = SystemClock.elapsedRealtime() - startedAt
                    MobileBindTracker.reportMobileBindFail(
                        bindFrom = "settings",
                        countryCode = countryCode,
                        elapsedMs = duration,
                        errorCode = MobileBindTracker.extractErrorCode(error),
                        errorType = MobileBindTracker.classifyBindError(error),
                    )
                    // Bind failures use the policy's bind-specific message, not the one used for
                    // send errors.
                    dialog?.showRequestError(message(MobileBindPresentationPolicy.bindErrorMessage(error)))
                } finally {
                    requestRunning = false
                }
            }
        }
    }

    /**
     * A Raw message is returned as it is; a Resource message is looked up with getString.
     */
    private fun message(message: MobileBindPresentationMessage): String {
        return when (message) {
            is MobileBindPresentationMessage.Raw -> message.value
            is MobileBindPresentationMessage.Resource -> getString(message.resId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Nothing is saved to or restored from savedInstanceState, so a recreated activity builds
        // a new dialog and starts with an empty token.
        dialog = WorkMobileBindDialog.create(
            context = this,
            callbacks = callbacks,
            bindFrom = "settings",
        )
    }

    override fun onDestroy() {
        // Dismisses the dialog and drops the reference; any request still running is cancelled
        // along with lifecycleScope.
        dialog?.dismiss()
        dialog = null
        super.onDestroy()
    }
}
