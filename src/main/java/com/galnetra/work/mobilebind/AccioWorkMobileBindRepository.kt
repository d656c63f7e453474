/*
 * Wraps a remote mobile-binding data source. Each public call first rejects non-CN builds, then
 * passes a language tag from the current locale and a trimmed country code with no leading plus to
 * the data source, and hands the JSON reply to MobileBindParser. Binding always sends
 * LOGIN_PURPOSE. A MobileBindException whose response code matches ALREADY_BOUND_CODE becomes a
 * result instead of propagating.
 */
package com.galnetra.work.mobilebind

import android.content.Context
import android.content.res.Configuration
import java.util.Locale
import unnamed.AppVariant
import unnamed.MobileBindDataSource
import unnamed.MobileBindParser
import unnamed.MobileBindResult
import unnamed.MobileBindSendCodeResult
import unnamed.MobileBindStatus

internal class AccioWorkMobileBindRepository(
    context: Context,
    private val remoteDataSource: MobileBindRemoteDataSource = MobileBindDataSource(),
    private val isCNApp: (Context) -> Boolean = AppVariant::isCNApp,
) {
    /**
     * Only the application context is kept; every call reads it for the locale and the variant
     * check.
     */
    private val appContext = context.applicationContext

    companion object {
        const val LOGIN_PURPOSE = "LOGIN"
        const val ALREADY_BOUND_CODE = "1298"
    }

    fun queryStatus(): MobileBindStatus {
        ensureCnApp()
        return MobileBindParser.parseBindStatus(remoteDataSource.getStatus(currentLanguage()))
    }

    /**
     * purpose is passed through unchanged and may be null, whereas bind always sends
     * LOGIN_PURPOSE.
     */
    fun sendVerificationCode(countryCode: String, mobile: String, purpose: String? = null): MobileBindSendCodeResult {
        ensureCnApp()
        return MobileBindParser.parseVerifyToken(
            remoteDataSource.sendCode(normalizeCountryCode(countryCode), mobile, currentLanguage(), purpose),
        )
    }

    fun bindMobile(countryCode: String, mobile: String, verifyToken: String, code: String): MobileBindResult {
        ensureCnApp()
        return try {
            MobileBindParser.parseBindResult(
                remoteDataSource.bind(
                    countryCode = normalizeCountryCode(countryCode),
                    mobile = mobile,
                    verifyToken = verifyToken,
                    code = code,
                    language = currentLanguage(),
                    purpose = LOGIN_PURPOSE,
                ),
            )
        } catch (error: MobileBindException) {
            // Trimmed so a padded code still matches; any other code, including null, is rethrown
            // below.
            if (error.responseCode?.trim() == ALREADY_BOUND_CODE) {
                // A 1298 response counts as a bound mobile with the security-mobile fallback.
                return MobileBindResult(mobileBound = true, securityMobileFallback = true)
            }
            throw error
        }
    }

    /**
     * Example: " +86" becomes "86"; only one leading plus is removed, and inner spaces stay.
     */
    private fun normalizeCountryCode(countryCode: String): String = countryCode.trim().removePrefix("+")

    private fun currentLanguage(): String {
        val configuration: Configuration = appContext.resources.configuration
        // Uses the first configured locale's tag, e.g. "zh-CN", and falls back to the JVM default
        // when that entry is null.
        return configuration.locales.get(0)?.toLanguageTag() ?: Locale.getDefault().toLanguageTag()
    }

    /**
     * Runs before any network call, so non-CN builds fail with a MobileBindException that has no
     * responseCode.
     */
    private fun ensureCnApp() {
        if (!isCNApp(appContext)) {
            throw MobileBindException(
                code = "mobile_bind_unsupported_operation",
                message = "Mobile binding is only available in CN app.",
            )
        }
    }
}
