/*
 * Requests a mobile-binding verification code on the IO dispatcher, then reports the outcome and
 * updates the bind sheet on the caller's context. A blank token counts as failure. A returned
 * token is stored on the fragment for the later verification step.
 */
package com.galnetra.work.home

import android.os.SystemClock
import com.galnetra.android.app.R
import com.galnetra.work.mobilebind.AccioWorkMobileBindRepository
import com.galnetra.work.mobilebind.MobileBindPresentationPolicy
import com.galnetra.work.mobilebind.WorkMobileBindDialog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import unnamed.MobileBindTracker
import kotlinx.coroutines.Dispatchers

internal suspend fun AccioWorkFragment.runSendMobileBindCode(
    startedAt: Long,
    countryCode: String,
    sheet: WorkMobileBindDialog,
    repository: AccioWorkMobileBindRepository,
    mobile: String,
) {
    try {
        val result = withContext(Dispatchers.IO) {
            repository.sendVerificationCode(countryCode, mobile)
        }
        // startedAt must come from elapsedRealtime for this difference to hold; for example, a
        // start at 10000 and a reading of 10350 reports 350 ms.
        val elapsed = SystemClock.elapsedRealtime() - startedAt
        // A response with no token is reported as type unconfirmed with no error code, and the
        // sheet shows the generic send-failed text.
        if (result.verifyToken.isBlank()) {
            MobileBindTracker.reportSendCodeFail(
                bindFrom = "login_gate",
                countryCode = countryCode,
                elapsedMs = elapsed,
                errorCode = null,
                errorType = "unconfirmed",
            )
            sheet.showRequestError(getString(R.string.work_mobile_bind_send_failed))
            return
        }
        MobileBindTracker.reportSendCodeSuccess(
            bindFrom = "login_gate",
            countryCode = countryCode,
            elapsedMs = elapsed,
        )
        mobileBindVerifyToken = result.verifyToken
        sheet.onCodeSent(result.resendAfterSeconds)
    } catch (throwable: Throwable) {
        // Cancellation is rethrown so the coroutine stops without a failure report or an error
        // message on the sheet.
        if (throwable is CancellationException) {
            throw throwable
        }
        // Other errors are reported with an extracted code and a classified type, and their user
        // message comes from the presentation policy.
        MobileBindTracker.reportSendCodeFail(
            bindFrom = "login_gate",
            countryCode = countryCode,
            elapsedMs = SystemClock.elapsedRealtime() - startedAt,
            errorCode = MobileBindTracker.extractErrorCode(throwable),
            errorType = MobileBindTracker.classifyBindError(throwable),
        )
        sheet.showRequestError(
            mobileBindMessage(MobileBindPresentationPolicy.sendErrorMessage(throwable)),
        )
    }
}
