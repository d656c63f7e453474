/*
 * Reports analytics events for the phone-binding flow through UtTrackManager and swallows any
 * failure, so tracking cannot interrupt the flow. Each report method builds a string map and hands
 * it to trackExposure, trackClick or trackCustom. Every map carries bindFrom, and some add
 * countryCode, elapsedMs, errorCode and errorType. getPageTrackInfo swaps in this page's tracking
 * info and returns the previous one, which setHostPageInfo can later put back. extractErrorCode
 * and classifyBindError turn a thrown error into the errorCode and errorType values that the
 * failure reports take.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.alibaba.support.analytics.UTPageTrackInfo
import com.galnetra.work.mobilebind.MobileBindException
import java.util.Locale

object MobileBindTracker {

    /**
     * Page name installed by getPageTrackInfo while the binding page is tracked.
     */
    const val pageMobileBind = "page_mobile_bind"

    // bindFrom 取值
    const val loginGate = "login_gate"
    const val settingsSource = "settings"

    const val phoneKey = "phone"
    const val codeKey = "code"

    // 曝光/点击事件
    const val phoneExposureEvent = ":::accio_auth.bind_phone_exp"
    const val codeExposureEvent = ":::accio_auth.bind_code_exp"
    const val sendClickEvent = ":::accio_auth.bind_send_clk"
    const val resendClickEvent = ":::accio_auth.bind_resend_clk"
    const val submitClickEvent = ":::accio_auth.bind_submit_clk"
    const val backClickEvent = ":::accio_auth.bind_back_clk"
    const val clearClickEvent = ":::accio_auth.bind_clear_clk"

    // 结果事件
    const val sendCodeSuccessEvent = ":::accio_auth.send_code_succ"
    const val sendCodeFailEvent = ":::accio_auth.send_code_fail"
    const val mobileBindSuccessEvent = ":::accio_auth.mobile_bind_succ"
    const val mobileBindFailEvent = ":::accio_auth.mobile_bind_fail"

    // errorType
    const val bizCategory = "biz"
    const val networkCategory = "network"

    const val unconfirmedCode = "unconfirmed"
    const val mobileOccupiedCode = "mobile_occupied"

    const val accountErrorCode = "1298"

    // 系统/网络类错误码前缀，用于 errorType 分类
    private val systemErrorPrefixes = listOf("FAIL_SYS_", "ANDROID_SYS_", "FAIL_CONNECT")

    /**
     * Catches every Throwable, including Errors, and yields null. Unit blocks simply drop that
     * result.
     */
    private inline fun <T> runSafely(block: () -> T): T? = try {
        block()
    } catch (e: Throwable) {
        null
    }

    /**
     * The current info is read before it is replaced, so the value returned belongs to the host
     * page. Null means either no page was set or the read or the setter threw, in which case the
     * read value is lost.
     */
    fun getPageTrackInfo(): PageTrackInfo? = runSafely {
        val ut = UtTrackManager
        val previous = ut.getPageTrackInfo()
        ut.setPageTrackInfo(UTPageTrackInfo(pageMobileBind))
        previous
    }

    /**
     * A null info is forwarded unchanged to the manager.
     */
    fun setHostPageInfo(info: PageTrackInfo?) {
        runSafely { UtTrackManager.setPageTrackInfo(info) }
    }

    fun reportPhoneExposure(bindFrom: String) {
        runSafely {
            UtTrackManager.trackExposure(
                phoneExposureEvent,
                mapOf("bindFrom" to bindFrom)
            )
        }
    }

    fun reportBindCodeExposure(bindFrom: String) {
        runSafely {
            UtTrackManager.trackExposure(
                codeExposureEvent,
                mapOf("bindFrom" to bindFrom)
            )
        }
    }

    /**
     * Send, resend and submit clicks share buildBindParams, so their payloads differ only by event
     * name.
     */
    fun reportSendClick(bindFrom: String, countryCode: String) {
        runSafely {
            UtTrackManager.trackClick(
                sendClickEvent,
                buildBindParams(bindFrom, countryCode)
            )
        }
    }

    fun reportResendClick(bindFrom: String, countryCode: String) {
        runSafely {
            UtTrackManager.trackClick(
                resendClickEvent,
                buildBindParams(bindFrom, countryCode)
            )
        }
    }

    fun reportSubmitClick(bindFrom: String, countryCode: String) {
        runSafely {
            UtTrackManager.trackClick(
                submitClickEvent,
                buildBindParams(bindFrom, countryCode)
            )
        }
    }

    fun reportBindBackClick(bindFrom: String, step: String) {
        runSafely {
            UtTrackManager.trackClick(
                backClickEvent,
                mapOf(
                    "bindFrom" to bindFrom,
                    "step" to step
                )
            )
        }
    }

    fun reportBindClearClick(bindFrom: String) {
        runSafely {
            UtTrackManager.trackClick(
                clearClickEvent,
                mapOf("bindFrom" to bindFrom)
            )
        }
    }

    /**
     * The plus operator returns a new map with elapsedMs added as a third key, leaving
     * buildBindParams' map untouched.
     */
    fun reportSendCodeSuccess(bindFrom: String, countryCode: String, elapsedMs: Long) {
        runSafely {
            UtTrackManager.trackCustom(
                sendCodeSuccessEvent,
                buildBindParams(bindFrom, countryCode)
                    + ("elapsedMs" to elapsedMs.toString())
            )
        }
    }

    /**
     * Uses the same five-key payload as reportMobileBindFail, only under a different event name.
     */
    fun reportSendCodeFail(
        bindFrom: String,
        countryCode: String,
        elapsedMs: Long,
        errorCode: String?,
        errorType: String
    ) {
        runSafely {
            UtTrackManager.trackCustom(
                sendCodeFailEvent,
                buildFailureParams(bindFrom, countryCode, elapsedMs, errorCode, errorType)
            )
        }
    }

    fun reportMobileBindSuccess(bindFrom: String, countryCode: String, elapsedMs: Long) {
        runSafely {
            UtTrackManager.trackCustom(
                mobileBindSuccessEvent,
                buildBindParams(bindFrom, countryCode)
                    + ("elapsedMs" to elapsedMs.toString())
            )
        }
    }

    fun reportMobileBindFail(
        bindFrom: String,
        countryCode: String,
        elapsedMs: Long,
        errorCode: String?,
        errorType: String
    ) {
        runSafely {
            UtTrackManager.trackCustom(
                mobileBindFailEvent,
                buildFailureParams(bindFrom, countryCode, elapsedMs, errorCode, errorType)
            )
        }
    }

    private fun buildBindParams(bindFrom: String, countryCode: String): Map<String, String> =
        mapOf(
            "bindFrom" to bindFrom,
            "countryCode" to countryCode
        )

    /**
     * A null errorCode becomes an empty string, so every failure event carries the same five keys.
     */
    private fun buildFailureParams(
        bindFrom: String,
        countryCode: String,
        elapsedMs: Long,
        errorCode: String?,
        errorType: String
    ): Map<String, String> =
        mapOf(
            "bindFrom" to bindFrom,
            "countryCode" to countryCode,
            "elapsedMs" to elapsedMs.toString(),
            "errorCode" to (errorCode ?: ""),
            "errorType" to errorType
        )

    // 错误码分类：非 MobileBindException、无错误码或错误码以系统前缀
    // （FAIL_SYS_ / ANDROID_SYS_ / FAIL_CONNECT）开头 => network；其余 => biz
    fun classifyBindError(error: Throwable): String {
        // Any other throwable, such as an IOException, is counted as network.
        val mobileBindException = error as? MobileBindException ?: return networkCategory
        // responseCode wins over code. Each is trimmed, and a blank value falls through, so
        // responseCode "  " with code "1298" yields "1298". That code has no system prefix and is
        // classed biz. When both are null or blank, the result is network.
        val code = mobileBindException.responseCode?.trim()?.takeIf { it.isNotEmpty() }
            ?: mobileBindException.code?.trim()?.takeIf { it.isNotEmpty() }
            ?: return networkCategory
        // Locale.ROOT keeps uppercasing independent of the device locale, so "fail_sys_timeout"
        // becomes "FAIL_SYS_TIMEOUT", matches a prefix and is classed network.
        val upper = code.uppercase(Locale.ROOT)
        return if (systemErrorPrefixes.any { upper.startsWith(it) }) networkCategory else bizCategory
    }

    // 错误码提取：优先 responseCode，其次 code
    fun extractErrorCode(error: Throwable): String? {
        val mobileBindException = error as? MobileBindException ?: return null
        // A trimmed, non-blank responseCode is returned at once.
        mobileBindException.responseCode?.trim()?.takeIf { it.isNotEmpty() }?.let {
            return it
        }
        // Unlike classifyBindError, this fallback is returned untrimmed and may be null or blank.
        return mobileBindException.code
    }
}
