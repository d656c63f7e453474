/*
 * Submits a mobile-bind verification code and updates the fragment for the result. The repository
 * call runs on the IO dispatcher, and the result's mobileBound flag chooses between two paths. If
 * the bind is unconfirmed, it reports a failure and keeps the sheet open. If it succeeds, it lets
 * the account into home, closes the sheet, shows a toast and refreshes the header. Any other
 * thrown error is reported and shown on the sheet. startedAt is compared with
 * SystemClock.elapsedRealtime, so it must come from that same clock.
 */
package com.galnetra.work.home

import android.os.SystemClock
import com.galnetra.android.app.R
import com.galnetra.work.mobilebind.AccioWorkMobileBindRepository
import com.galnetra.work.mobilebind.MobileBindPresentationPolicy
import com.galnetra.work.mobilebind.MobileBindToastIcon
import com.galnetra.work.mobilebind.WorkMobileBindDialog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import unnamed.MobileBindTracker
import unnamed.AccioDPLToast
import kotlinx.coroutines.Dispatchers

internal suspend fun AccioWorkFragment.verifyMobileBindCode(
    startedAt: Long,
    countryCode: String,
    sheet: WorkMobileBindDialog,
    accountId: String,
    repository: AccioWorkMobileBindRepository,
    mobile: String,
    verifyToken: String,
    code: String,
) {
    try {
        val vq = withContext(Dispatchers.IO) {
            repository.bindMobile(
                countryCode = countryCode,
                mobile = mobile,
                verifyToken = verifyToken,
                code = code,
            )
        }
        // Time from startedAt to the response: for example, starting at 1000 and returning at 1750
        // gives 750 ms for the tracker.
        val durationMs = SystemClock.elapsedRealtime() - startedAt
        if (!vq.mobileBound) {
            // 绑定未确认：上报失败，提示错误，不关弹窗。
            MobileBindTracker.reportMobileBindFail(
                bindFrom = "login_gate",
                countryCode = countryCode,
                elapsedMs = durationMs,
                errorCode = null,
                errorType = "unconfirmed",
            )
            sheet.showRequestError(getString(R.string.work_mobile_bind_status_unconfirmed))
            return
        }
        MobileBindTracker.reportMobileBindSuccess(
            bindFrom = "login_gate",
            countryCode = countryCode,
            elapsedMs = durationMs,
        )
        // 绑定成功：放行首页
        allowHomeAfterMobileBind(accountId)
        sheet.dismiss()
        // The reference is cleared only if it still points to this sheet, so a different sheet
        // stored meanwhile is kept.
        if (mobileBindSheet === sheet) mobileBindSheet = null
        // Fragment 可能已脱离，context 为空时不弹 Toast。
        val toast = MobileBindPresentationPolicy.toToastMessage(vq)
        context?.let { ctx ->
            val msg = getString(toast.messageResId)
            when (toast.icon) {
                MobileBindToastIcon.SUCCESS -> AccioDPLToast.showSuccess(ctx, msg)
                MobileBindToastIcon.WARNING -> AccioDPLToast.showWarning(ctx, msg)
            }
        }
        refreshHeaderButton(forceRefresh = true, source = "home.mobileBindSuccess")
    } catch (e: Throwable) {
        // Cancellation is rethrown so the coroutine still cancels instead of being reported as a
        // bind failure.
        if (e is CancellationException) throw e
        MobileBindTracker.reportMobileBindFail(
            bindFrom = "login_gate",
            countryCode = countryCode,
            elapsedMs = SystemClock.elapsedRealtime() - startedAt,
            errorCode = MobileBindTracker.extractErrorCode(e),
            errorType = MobileBindTracker.classifyBindError(e),
        )
        // The sheet is not dismissed here, and it shows a message derived from the exception.
        sheet.showRequestError(mobileBindMessage(MobileBindPresentationPolicy.bindErrorMessage(e)))
    }
}
