/*
 * Runs phone-number one-tap login on top of UMVerifyHelper in two steps: a prefetch that checks
 * the environment and fetches a masked number, then a token request that needs that cached number.
 * Public calls and SDK listener callbacks are all routed through runOnMainThread, so every field
 * is read and written on the main thread. Only one request is pending at a time, prefetch or
 * token, though several prefetch callers may share one request. Each request gets a timer that
 * reports a timeout, but the request keeps its slot until the SDK's late callback arrives and
 * frees it.
 */
package com.galnetra.cn.android.app.onekey

import android.alibaba.member.login.onekey.IOneKeyLoginProvider
import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import com.galnetra.cn.android.app.umeng.UmengSdkInitializer
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.umeng.umverify.UMVerifyHelper
import com.umeng.umverify.listener.UMOnLoginPhoneListener
import com.umeng.umverify.listener.UMTokenResultListener
import com.umeng.umverify.model.UMLoginPhoneInfo
import java.lang.ref.WeakReference
import unnamed.CarrierInfo
import unnamed.DplLogger
import unnamed.OneKeyInfoCache

@Keep
class UmengOneKeyLoginProvider : IOneKeyLoginProvider {
    /**
     * Handler on the main looper. runOnMainThread posts to it and both request timers are
     * scheduled on it, so state changes happen on one thread and the fields need no locking.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Created by initSdk on its first READY result and reused afterwards. While it is null,
     * getVerifyId returns null.
     */
    private var verifyHelper: UMVerifyHelper? = null
    /**
     * Holds the pending prefetch. After a timeout it stays set until the SDK callback drains it,
     * so new prefetch and token calls are refused as busy in the meantime.
     */
    private var prefetchRequest: PrefetchRequest? = null
    /**
     * Holds the pending token request, under the same slot rule as prefetchRequest.
     */
    private var tokenRequest: TokenRequest? = null
    /**
     * Masked number from the last successful prefetch. It is cleared when a prefetch starts and
     * when requestToken finds it stale, so every token request needs a fresh prefetch result.
     */
    private var maskInfo: CarrierInfo? = null
    /**
     * Carrier name read from the helper at the end of a successful prefetch, and reset when a new
     * prefetch starts.
     */
    private var carrier: String? = null

    override fun getAppKey(): String = UmengSdkInitializer.getUmengAppKey()

    /**
     * Returns null when privacy is not agreed or no helper exists yet. It also returns null when
     * any call throws, because runCatching turns the exception into null.
     */
    override fun getVerifyId(): String? = runCatching {
        val context = SourcingBase.getInstance().applicationContext
        val helper = verifyHelper
        if (UmengSdkInitializer.isPrivacyAgreed(context) && helper != null) {
            helper.getVerifyId(context)
        } else {
            null
        }
    }.getOrNull()

    override fun getCurrentCarrier(): String? = carrier

    /**
     * Starts a prefetch or joins the pending one. For example, a second caller that arrives while
     * the first waits on the SDK is added to the same callbacks list, and both receive one shared
     * result. A caller that arrives after that request timed out but before it drained is refused
     * with ERROR_BUSY.
     */
    override fun prefetch(callback: IOneKeyLoginProvider.PrefetchCallback) {
        runOnMainThread {
            if (tokenRequest != null) {
                callback.onFailed(ERROR_BUSY)
                return@runOnMainThread
            }

            prefetchRequest?.let { request ->
                if (request.timedOut) {
                    callback.onFailed(ERROR_BUSY)
                } else {
                    request.callbacks.add(callback)
                }
                return@runOnMainThread
            }

            val request = PrefetchRequest(callback).also {
                prefetchRequest = it
            }
            callback.onStarted()
            // Clearing these here means a failed or timed-out prefetch leaves no old masked number
            // for requestToken to use.
            maskInfo = null
            carrier = null
            // Fires after REQUEST_TIMEOUT_MS (7,000 ms) unless finishPrefetch removes it first.
            // The identity check ignores the timer if another request now holds the slot.
            request.timeoutRunnable = Runnable {
                if (prefetchRequest !== request) return@Runnable
                request.timedOut = true
                DplLogger.logVerbose(TAG, "prefetch_timeout_wait_sdk")
                finishPrefetch(request, null, ERROR_TIMEOUT)
            }.also {
                mainHandler.postDelayed(it, REQUEST_TIMEOUT_MS)
            }

            try {
                // A non-null error code from initSdk ends the request before any SDK call. Because
                // the request has not timed out, the slot is freed.
                initSdk()?.let {
                    finishPrefetch(request, null, it)
                    return@runOnMainThread
                }
                val helper = requireNotNull(verifyHelper)
                // Failures before this line report the default phase "sdk_init"; later failures
                // report this value.
                request.phase = "number_fetch"

                if (helper.isNeedUpdateMaskPhone) {
                    helper.clearPreInfo()
                }
                // The result arrives on EnvironmentTokenListener, which forwards it to
                // onEnvironmentResult.
                helper.checkEnvAvailable(2, EnvironmentTokenListener(this, request))
            } catch (throwable: Throwable) {
                logSdkException(throwable)
                finishPrefetch(request, null, ERROR_SDK)
            }
        }
    }

    /**
     * Refused while any prefetch or token request is pending, including a timed-out one that has
     * not yet drained.
     */
    override fun requestToken(callback: IOneKeyLoginProvider.TokenCallback) {
        runOnMainThread {
            if (prefetchRequest != null || tokenRequest != null) {
                callback.onResult(false, null, ERROR_BUSY)
                return@runOnMainThread
            }

            val request = TokenRequest(callback)
            tokenRequest = request
            callback.onStarted()
            request.timeoutRunnable = Runnable {
                if (tokenRequest !== request) return@Runnable
                request.timedOut = true
                DplLogger.logVerbose(TAG, "token_timeout_wait_sdk")
                finishToken(request, null, ERROR_TIMEOUT)
            }.also {
                mainHandler.postDelayed(it, REQUEST_TIMEOUT_MS)
            }

            try {
                initSdk()?.let {
                    finishToken(request, null, it)
                    return@runOnMainThread
                }
                val helper = requireNotNull(verifyHelper)
                request.phase = "token_fetch"
                // If there is no cached masked number, or the helper marks it stale, the cache and
                // the SDK pre-info are wiped and the caller gets ERROR_MASK_EXPIRED. The caller
                // must then prefetch again.
                if (maskInfo == null || helper.isNeedUpdateMaskPhone) {
                    maskInfo = null
                    OneKeyInfoCache.clear()
                    helper.clearPreInfo()
                    finishToken(request, null, ERROR_MASK_EXPIRED)
                    return@runOnMainThread
                }
                // The result flows through LoginTokenListener to onLoginTokenResult.
                helper.getLoginToken(SDK_TIMEOUT_MS, LoginTokenListener(this, request))
            } catch (throwable: Throwable) {
                logSdkException(throwable)
                finishToken(request, null, ERROR_SDK)
            }
        }
    }

    /**
     * Returns null on success, or a short error code that callers pass straight to the failure
     * callback. Privacy consent and a non-blank encrypted config are checked before init. The
     * helper is built once and reused by later calls.
     */
    private fun initSdk(): String? {
        val context = SourcingBase.getInstance().applicationContext
        if (!UmengSdkInitializer.isPrivacyAgreed(context)) return "umeng_privacy_not_agreed"

        val sdkInfo = UmengSdkInitializer.getEncryptedConfigB()
        if (sdkInfo.isBlank()) return "umeng_sdk_key_missing"

        when (UmengSdkInitializer.init(context)) {
            UmengSdkInitializer.InitResult.PRIVACY_NOT_AGREED -> return "umeng_privacy_not_agreed"
            UmengSdkInitializer.InitResult.FAILED -> return "umeng_init_failed"
            UmengSdkInitializer.InitResult.READY -> {
                if (verifyHelper == null) {
                    verifyHelper = UMVerifyHelper.getInstance(context).apply {
                        setLoggerEnable(false)
                        setAuthSDKInfo(sdkInfo)
                    }
                }
            }
        }
        return null
    }

    /**
     * Delivers one result to every joined callback. The list is copied and cleared before
     * iterating, so callbacks that re-enter the provider cannot change the list being walked.
     */
    private fun finishPrefetch(request: PrefetchRequest, info: CarrierInfo?, errorCode: String?) {
        if (prefetchRequest !== request) return
        // A timed-out request keeps its slot until the SDK callback drains it.
        if (!request.timedOut) prefetchRequest = null
        request.timeoutRunnable?.let(mainHandler::removeCallbacks)
        request.timeoutRunnable = null
        val callbacks = request.callbacks.toList()
        request.callbacks.clear()

        callbacks.forEach { callback ->
            if (info != null) {
                callback.onSuccess(info)
            } else {
                callback.onFailed(errorCode, request.phase)
            }
        }
    }

    /**
     * Sets the success flag only when the token is non-null. Nulling the callback means each
     * request reports at most once, even if finishToken runs again for it.
     */
    private fun finishToken(request: TokenRequest, token: String?, code: String?) {
        if (tokenRequest !== request) return
        if (!request.timedOut) tokenRequest = null
        request.timeoutRunnable?.let(mainHandler::removeCallbacks)
        request.timeoutRunnable = null
        val callback = request.callback
        request.callback = null
        callback?.onResult(token != null, token, code, request.phase)
    }

    /**
     * Ignores results for a request that no longer holds the slot, and repeated environment
     * callbacks after the mask-phone call started. A timed-out request is drained here: the slot
     * is freed with no further callback, since the caller already received ERROR_TIMEOUT.
     */
    private fun onEnvironmentResult(request: PrefetchRequest, success: Boolean, result: String?) {
        runOnMainThread {
            if (prefetchRequest !== request || request.sdkCalled) return@runOnMainThread
            if (request.timedOut) {
                prefetchRequest = null
                DplLogger.logVerbose(TAG, "prefetch_sdk_drained stage=environment")
                return@runOnMainThread
            }
            val response = parseSdkResponse(result)
            val code = response?.getString("code")
            // Anything other than success with code CODE_ENV_AVAILABLE fails the prefetch. The
            // failure reports the SDK's code if the result parses and contains one; an unparseable
            // failure body reports ERROR_INVALID_RESULT.
            if (!success || code != CODE_ENV_AVAILABLE) {
                finishPrefetch(request, null, code ?: ERROR_INVALID_RESULT)
                return@runOnMainThread
            }

            // Set before the call, so a repeated environment callback cannot start a second
            // mask-phone fetch.
            request.sdkCalled = true
            try {
                val helper = requireNotNull(verifyHelper)
                helper.getLoginMaskPhone(SDK_TIMEOUT_MS, MaskPhoneListener(this, request))
            } catch (throwable: Throwable) {
                logSdkException(throwable)
                finishPrefetch(request, null, ERROR_SDK)
            }
        }
    }

    /**
     * The final prefetch step. Success requires a non-blank number, protocol name and protocol
     * URL. The carrier name comes from the helper's currentCarrierName and falls back to the
     * vendor reported with the number.
     */
    private fun onMaskPhoneResult(request: PrefetchRequest, info: UMLoginPhoneInfo?, error: String?) {
        runOnMainThread {
            if (prefetchRequest !== request) return@runOnMainThread
            if (request.timedOut) {
                prefetchRequest = null
                DplLogger.logVerbose(TAG, "prefetch_sdk_drained stage=mask")
                return@runOnMainThread
            }
            if (info == null) {
                val code = parseSdkResponse(error)?.getString("code")
                finishPrefetch(request, null, code ?: ERROR_INVALID_RESULT)
                return@runOnMainThread
            }
            if (info.phoneNumber.isNullOrBlank() ||
                info.protocolName.isNullOrBlank() ||
                info.protocolUrl.isNullOrBlank()
            ) {
                finishPrefetch(request, null, ERROR_INVALID_RESULT)
                return@runOnMainThread
            }

            try {
                // A throw here fails the whole prefetch with ERROR_SDK, even though the number was
                // already received.
                carrier = verifyHelper?.currentCarrierName
            } catch (throwable: Throwable) {
                logSdkException(throwable)
                finishPrefetch(request, null, ERROR_SDK)
                return@runOnMainThread
            }
            val carrierName = carrier ?: info.vendor
            val carrierInfo = CarrierInfo(info.phoneNumber, carrierName, info.protocolName, info.protocolUrl)
            // requestToken checks this cached value before it asks for a token.
            maskInfo = carrierInfo
            finishPrefetch(request, carrierInfo, null)
        }
    }

    /**
     * Success needs the success flag, code CODE_TOKEN_SUCCESS and a non-blank token. For example,
     * a success callback with the right code but an empty token reports ERROR_INVALID_RESULT. A
     * failure reports the SDK's code when one is present.
     */
    private fun onLoginTokenResult(request: TokenRequest, success: Boolean, result: String?) {
        runOnMainThread {
            if (tokenRequest !== request) return@runOnMainThread
            if (request.timedOut) {
                tokenRequest = null
                DplLogger.logVerbose(TAG, "token_sdk_drained")
                return@runOnMainThread
            }
            val response = parseSdkResponse(result)
            val code = response?.getString("code")
            if (success && code == CODE_TOKEN_SUCCESS) {
                val token = response?.getString("token")
                if (!token.isNullOrBlank()) {
                    finishToken(request, token, code)
                    return@runOnMainThread
                }
                finishToken(request, null, ERROR_INVALID_RESULT)
                return@runOnMainThread
            }
            finishToken(request, null, code ?: ERROR_INVALID_RESULT)
        }
    }

    /**
     * Yields null instead of throwing on null or malformed input, so callers fall back to
     * ERROR_INVALID_RESULT.
     */
    private fun parseSdkResponse(result: String?): JSONObject? =
        runCatching { JSON.parseObject(result) }.getOrNull()

    /**
     * Logs only the exception's class name, not its message.
     */
    private fun logSdkException(throwable: Throwable) {
        DplLogger.logDebug(TAG, "SDK call failed: ${throwable.javaClass.simpleName}")
    }

    /**
     * Runs the action inline when already on the main looper and posts it otherwise, keeping all
     * provider state on that one thread.
     */
    private fun runOnMainThread(action: () -> Unit) {
        if (Looper.myLooper() == mainHandler.looper) {
            action()
        } else {
            mainHandler.post(action)
        }
    }

    /**
     * State of one prefetch, shared by every joined caller. The phase moves from sdk_init to
     * number_fetch and is reported with failures.
     */
    private class PrefetchRequest(callback: IOneKeyLoginProvider.PrefetchCallback) {
        val callbacks: MutableList<IOneKeyLoginProvider.PrefetchCallback> = mutableListOf(callback)
        var phase: String = "sdk_init"
        /**
         * Marks that getLoginMaskPhone has been called for this request.
         */
        var sdkCalled: Boolean = false
        var timedOut: Boolean = false
        var timeoutRunnable: Runnable? = null
    }

    /**
     * One token attempt. Its callback becomes null once the result is delivered.
     */
    private class TokenRequest(callback: IOneKeyLoginProvider.TokenCallback) {
        var callback: IOneKeyLoginProvider.TokenCallback? = callback
        var phase: String = "sdk_init"
        var timedOut: Boolean = false
        var timeoutRunnable: Runnable? = null
    }

    /**
     * Forwards the environment check result to the provider. Both the provider and the request are
     * held weakly, so a listener kept by the SDK does not keep them alive, and a callback that
     * arrives after either was collected is dropped.
     */
    private class EnvironmentTokenListener(
        provider: UmengOneKeyLoginProvider,
        request: PrefetchRequest,
    ) : UMTokenResultListener {
        private val providerRef = WeakReference(provider)
        private val requestRef = WeakReference(request)

        override fun onTokenSuccess(result: String?) {
            val request = requestRef.get() ?: return
            val provider = providerRef.get() ?: return
            provider.onEnvironmentResult(request, true, result)
        }

        override fun onTokenFailed(result: String?) {
            val request = requestRef.get() ?: return
            val provider = providerRef.get() ?: return
            provider.onEnvironmentResult(request, false, result)
        }
    }

    /**
     * Forwards the mask-phone result with the same weak references. A success passes a null error,
     * and a failure passes null info.
     */
    private class MaskPhoneListener(
        provider: UmengOneKeyLoginProvider,
        request: PrefetchRequest,
    ) : UMOnLoginPhoneListener {
        private val providerRef = WeakReference(provider)
        private val requestRef = WeakReference(request)

        override fun onGetLoginPhone(loginPhoneInfo: UMLoginPhoneInfo?) {
            val request = requestRef.get() ?: return
            val provider = providerRef.get() ?: return
            provider.onMaskPhoneResult(request, loginPhoneInfo, null)
        }

        override fun onGetFailed(error: String?) {
            val request = requestRef.get() ?: return
            val provider = providerRef.get() ?: return
            provider.onMaskPhoneResult(request, null, error)
        }
    }

    /**
     * Forwards the token result with the same weak references as the other listeners.
     */
    private class LoginTokenListener(
        provider: UmengOneKeyLoginProvider,
        request: TokenRequest,
    ) : UMTokenResultListener {
        private val providerRef = WeakReference(provider)
        private val requestRef = WeakReference(request)

        override fun onTokenSuccess(result: String?) {
            val request = requestRef.get() ?: return
            val provider = providerRef.get() ?: return
            provider.onLoginTokenResult(request, true, result)
        }

        override fun onTokenFailed(result: String?) {
            val request = requestRef.get() ?: return
            val provider = providerRef.get() ?: return
            provider.onLoginTokenResult(request, false, result)
        }
    }

    companion object {
        /**
         * onEnvironmentResult and onLoginTokenResult compare against these SDK codes. The error
         * codes below are passed to callers as failure reasons.
         */
        private const val CODE_ENV_AVAILABLE = "600024"
        private const val CODE_TOKEN_SUCCESS = "600000"
        private const val ERROR_BUSY = "umeng_request_in_progress"
        private const val ERROR_INVALID_RESULT = "umeng_invalid_result"
        private const val ERROR_TIMEOUT = "umeng_request_timeout"
        private const val ERROR_SDK = "umeng_sdk_exception"
        private const val ERROR_MASK_EXPIRED = "umeng_mask_expired"
        /**
         * Per-request limit in milliseconds, counted from the start of prefetch or requestToken.
         */
        private const val REQUEST_TIMEOUT_MS = 7_000L
        private const val SDK_TIMEOUT_MS = 5_000
        private const val TAG = "UmengOneKeyLogin"
    }
}
