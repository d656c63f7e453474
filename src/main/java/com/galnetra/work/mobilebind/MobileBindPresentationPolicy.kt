/*
 * Turns mobile-bind results and failures into user-facing messages, settings outcomes and toasts.
 * Error mapping goes from most to least specific: first the trimmed responseCode is matched
 * against the CODE_ constants, then send errors check known identifiers, then the server's
 * non-blank responseMessage is used as raw text, and finally a generic failure resource applies. A
 * Throwable that isn't a MobileBindException always gets the generic message.
 */
package com.galnetra.work.mobilebind

import androidx.annotation.StringRes
import com.galnetra.android.app.R
import java.util.Locale
import unnamed.MobileBindResult
import unnamed.MobileBindSuccessToast

internal object MobileBindPresentationPolicy {
    /**
     * Unlike sendErrorMessage, this never consults sendCodeErrorResource; an unmatched code falls
     * back to the raw response message. For example, responseCode "500" with responseMessage "
     * Busy " yields Raw("Busy").
     */
    fun bindErrorMessage(error: Throwable): MobileBindPresentationMessage =
        when (error) {
            is MobileBindException ->
                when (error.responseCode?.trim()) {
                    CODE_LOGIN_DISABLED ->
                        MobileBindPresentationMessage.Resource(R.string.work_mobile_bind_error_mobile_login_disabled)

                    CODE_RELATION_CONFLICT ->
                        MobileBindPresentationMessage.Resource(R.string.work_mobile_bind_error_mobile_relation_conflict)

                    CODE_VERIFICATION_FAILED ->
                        MobileBindPresentationMessage.Resource(R.string.work_mobile_bind_error_mobile_verification_failed)

                    CODE_UNSUPPORTED_OPERATION ->
                        MobileBindPresentationMessage.Resource(R.string.work_mobile_bind_error_unsupported_operation)
                    CODE_CODE_ERROR ->
                        MobileBindPresentationMessage.Resource(R.string.work_mobile_bind_error_code_error)

                    else ->
                        error.responseMessage?.trim()
                            ?.takeIf(String::isNotEmpty)
                            ?.let(MobileBindPresentationMessage::Raw)
                            ?: MobileBindPresentationMessage.Resource(R.string.work_mobile_bind_bind_failed)
                }

            else -> MobileBindPresentationMessage.Resource(R.string.work_mobile_bind_bind_failed)
        }

    /**
     * The code map runs first. If it misses, responseMessage, code and message are tried in that
     * order against sendCodeErrorResource, and the first hit wins. For example, a null
     * responseCode with code "COUNTRY_NOT_SUPPORTED" gives the country resource. Only when all of
     * these miss do the raw responseMessage and then send_failed apply.
     */
    fun sendErrorMessage(error: Throwable): MobileBindPresentationMessage =
        when (error) {
            is MobileBindException ->
                (
                    when (error.responseCode?.trim()) {
                        CODE_TOO_FREQUENT -> R.string.work_mobile_bind_error_code_too_frequent
                        CODE_SEND_OVER_LIMIT -> R.string.work_mobile_bind_error_send_over_limit
                        else -> null
                    } ?: sequenceOf(error.responseMessage, error.code, error.message)
                        .mapNotNull(::sendCodeErrorResource)
                        .firstOrNull()
                )
                    ?.let(MobileBindPresentationMessage::Resource)
                    ?: error.responseMessage?.trim()
                        ?.takeIf(String::isNotEmpty)
                        ?.let(MobileBindPresentationMessage::Raw)
                    ?: MobileBindPresentationMessage.Resource(R.string.work_mobile_bind_send_failed)

            else -> MobileBindPresentationMessage.Resource(R.string.work_mobile_bind_send_failed)
        }

    /**
     * Matching ignores case and surrounding spaces; a null or unknown identifier yields null, so
     * the caller's sequence moves on.
     */
    @StringRes
    private fun sendCodeErrorResource(identifier: String?): Int? =
        when (identifier?.trim()?.lowercase(Locale.ROOT)) {
            "iv_code_send_fail" -> R.string.work_mobile_bind_send_failed
            "mobile_bind_over_limit" -> R.string.work_mobile_bind_error_send_over_limit
            "mobile_bind_ip_not_china" -> R.string.work_mobile_bind_error_ip_not_china
            "mobile_bind_too_many_accounts" -> R.string.work_mobile_bind_error_too_many_accounts
            "country_not_supported" -> R.string.work_mobile_bind_error_country_not_supported
            else -> null
        }

    /**
     * securityMobileFallback is checked before mobileBound, so a result with both set, as the
     * repository builds for ALREADY_BOUND_CODE, becomes MOBILE_OCCUPIED.
     */
    fun toSettingsOutcome(result: MobileBindResult): MobileBindSettingsOutcome =
        when {
            result.securityMobileFallback -> MobileBindSettingsOutcome.MOBILE_OCCUPIED

            result.mobileBound -> MobileBindSettingsOutcome.BOUND

            else -> MobileBindSettingsOutcome.UNCONFIRMED
        }

    /**
     * The fallback flag alone picks the warning toast, whatever mobileBound says.
     */
    fun toToastMessage(result: MobileBindResult): MobileBindSuccessToast =
        if (result.securityMobileFallback) {
            MobileBindSuccessToast(
                messageResId = R.string.work_mobile_bind_security_fallback_toast,
                icon = MobileBindToastIcon.WARNING,
            )
        } else {
            MobileBindSuccessToast(
                messageResId = R.string.work_mobile_bind_success_toast,
                icon = MobileBindToastIcon.SUCCESS,
            )
        }

    /**
     * Server response codes, compared as strings after trimming.
     */
    const val CODE_CODE_ERROR = "409"
    const val CODE_UNSUPPORTED_OPERATION = "1290"
    const val CODE_LOGIN_DISABLED = "1292"
    const val CODE_RELATION_CONFLICT = "1293"
    const val CODE_VERIFICATION_FAILED = "1294"
    const val CODE_TOO_FREQUENT = "407"
    const val CODE_SEND_OVER_LIMIT = "408"
}
