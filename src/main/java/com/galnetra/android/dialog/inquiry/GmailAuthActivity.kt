/*
 * Runs one Gmail authorization through MemberInterface inside a bare Activity and returns the
 * outcome two ways. Callers using startForResult get it as extras on the activity result and read
 * it with parseResult. Callers using start get it through a static callback. onCreate starts the
 * request only on a fresh launch. Each of the four outcomes goes through a finishWith method,
 * which sets the result, fires and clears the pending callback, then finishes. Because the request
 * holds this instance, an instance recreated by a configuration change is recorded in current, and
 * the live getter routes the outcome to it.
 */
package com.galnetra.android.dialog.inquiry

import android.alibaba.member.base.MemberInterface
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.JvmStatic
import unnamed.AccioInputTracker

/**
 * GmailAuthActivity
 *
 * A dedicated Activity for Gmail authorization in Inquiry scenarios.
 *
 * Usage:
 * ```kotlin
 * GmailAuthActivity.start(this) { success, email, errorMessage ->
 *     if (success) {
 *         // Gmail auth success
 *     } else {
 *         // Gmail auth failed
 *     }
 * }
 * ```
 */
class GmailAuthActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "GmailAuthActivity"
        private const val REQUEST_CODE_GMAIL_AUTH = 2001

        /**
         * These are the keys the finishWith methods write. parseResult reads every one except the
         * error code.
         */
        const val EXTRA_RESULT_SUCCESS = "result_success"
        const val EXTRA_RESULT_EMAIL = "result_email"
        const val EXTRA_RESULT_ERROR_MESSAGE = "result_error_message"
        const val EXTRA_RESULT_ERROR_CODE = "result_error_code"
        const val EXTRA_RESULT_CANCELLED = "result_cancelled"
        const val EXTRA_RESULT_SKIPPED = "result_skipped"

        /**
         * Kept static so a recreated instance can still reach it. start sets it, a finishWith
         * method invokes it at most once and then clears it, and onDestroy drops it when the
         * activity finishes.
         */
        private var pendingCallback: ((success: Boolean, email: String?, errorMessage: String?) -> Unit)? = null

        /** The instance on screen; one recreated while authorization runs takes over its outcome. */
        private var current: GmailAuthActivity? = null

        /**
         * Start Gmail authorization flow
         *
         * @param activity Calling activity
         * @param callback Callback when auth completes (success, email, errorMessage)
         */
        @JvmStatic
        fun start(
            activity: Activity,
            callback: (success: Boolean, email: String?, errorMessage: String?) -> Unit
        ) {
            pendingCallback = callback
            val intent = Intent(activity, GmailAuthActivity::class.java)
            activity.startActivity(intent)
        }

        /**
         * Start Gmail authorization using startActivityForResult
         *
         * @param activity Calling activity
         * @param requestCode Request code for onActivityResult
         */
        @JvmStatic
        fun startForResult(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, GmailAuthActivity::class.java)
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * Parse result from onActivityResult
         *
         * @param data Intent data from onActivityResult
         * @return Triple<Success, Email, ErrorMessage>
         */
        @JvmStatic
        fun parseResult(data: Intent?): Triple<Boolean, String?, String?> {
            if (data == null) {
                return Triple(false, null, "No data returned")
            }

            val success = data.getBooleanExtra(EXTRA_RESULT_SUCCESS, false)
            val email = data.getStringExtra(EXTRA_RESULT_EMAIL)
            val errorMessage = data.getStringExtra(EXTRA_RESULT_ERROR_MESSAGE)
            val cancelled = data.getBooleanExtra(EXTRA_RESULT_CANCELLED, false)
            val skipped = data.getBooleanExtra(EXTRA_RESULT_SKIPPED, false)

            return when {
                success -> Triple(true, email, null)
                cancelled -> Triple(false, null, "cancelled")
                skipped -> Triple(false, null, "skipped")
                else -> Triple(false, null, errorMessage ?: "Unknown error")
            }
        }
    }

    /**
     * Stops the same instance from issuing a second authorization request.
     */
    private var isAuthStarted = false

    /** This instance, or the one that replaced it when it was recreated without finishing. */
    private val live: GmailAuthActivity
        get() = if (isFinishing) this else current ?: this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every new instance registers itself here, including one recreated after the previous
        // instance was destroyed. A callback still tied to the old instance then reaches this one
        // through live.
        current = this

        // Handle back press - cancel Gmail auth
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finishWithCancel()
            }
        })

        // Start Gmail auth immediately
        if (savedInstanceState == null) {
            startGmailAuth()
        }
    }

    private fun startGmailAuth() {
        if (isAuthStarted) return
        isAuthStarted = true

        // A start event is logged here. Every outcome except skip later logs a Y or N result.
        AccioInputTracker.trackGoogleAuthStart("InquiryAuth")

        // Call Gmail authorization directly from MemberInterface
        MemberInterface.getInstance().requestGmailAuthorization(
            this,
            false,
            object : MemberInterface.GmailAuthorizationCallback {
                override fun onCancel() {
                    AccioInputTracker.trackGoogleAuthResult("InquiryAuth", "N")
                    live.finishWithCancel()
                }

                override fun onError(errorCode: String?, errorMessage: String?) {
                    AccioInputTracker.trackGoogleAuthResult("InquiryAuth", "N")
                    live.finishWithError(errorCode, errorMessage)
                }

                override fun onSkip() {
                    live.finishWithSkip()
                }

                override fun onSuccess(email: String?, isAllAuthorized: Boolean) {
                    AccioInputTracker.trackGoogleAuthResult("InquiryAuth", "Y")
                    live.finishWithSuccess(email)
                }
            }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Forward result to MemberInterface
        MemberInterface.getInstance().onActivityResult(requestCode, resultCode, data)
    }

    private fun finishWithSuccess(email: String?) {
        val resultIntent = Intent().apply {
            putExtra(EXTRA_RESULT_SUCCESS, true)
            putExtra(EXTRA_RESULT_EMAIL, email)
        }
        // The result is set before finish so a startForResult caller receives it. This path is the
        // only one using RESULT_OK; the other three use RESULT_CANCELED.
        setResult(RESULT_OK, resultIntent)

        pendingCallback?.invoke(true, email, null)
        pendingCallback = null

        finish()
    }

    private fun finishWithCancel() {
        val resultIntent = Intent().apply {
            putExtra(EXTRA_RESULT_SUCCESS, false)
            putExtra(EXTRA_RESULT_CANCELLED, true)
        }
        setResult(RESULT_CANCELED, resultIntent)

        pendingCallback?.invoke(false, null, "cancelled")
        pendingCallback = null

        finish()
    }

    private fun finishWithSkip() {
        val resultIntent = Intent().apply {
            putExtra(EXTRA_RESULT_SUCCESS, false)
            putExtra(EXTRA_RESULT_SKIPPED, true)
        }
        setResult(RESULT_CANCELED, resultIntent)

        pendingCallback?.invoke(false, null, "skipped")
        pendingCallback = null

        finish()
    }

    private fun finishWithError(code: String?, message: String?) {
        val resultIntent = Intent().apply {
            putExtra(EXTRA_RESULT_SUCCESS, false)
            putExtra(EXTRA_RESULT_ERROR_CODE, code)
            putExtra(EXTRA_RESULT_ERROR_MESSAGE, message)
        }
        setResult(RESULT_CANCELED, resultIntent)

        // The error code goes only into the extras. The callback receives just the message, which
        // may be null.
        pendingCallback?.invoke(false, null, message)
        pendingCallback = null

        finish()
    }

    override fun onDestroy() {
        // On a real finish, the callback is dropped even if no outcome was delivered. When the
        // activity is being recreated, the callback is kept for the new instance. current is
        // cleared only if it still points here, so a destroyed instance cannot erase the one that
        // replaced it.
        if (isFinishing) {
            pendingCallback = null
        }
        if (current === this) {
            current = null
        }
        super.onDestroy()
    }
}
