/*
 * Declares a login provider whose prefetch and token requests report through nested callback
 * interfaces. Implementers must supply the single-argument failure and three-argument result
 * methods.
 */
package android.alibaba.member.login.onekey

import unnamed.CarrierInfo

/**
 * One-Key Login Provider Interface.
 */
interface IOneKeyLoginProvider {

    /**
     * Get current carrier type.
     */
    fun getCurrentCarrier(): String?

    fun getAppKey(): String

    /**
     * Prefetch carrier info.
     */
    fun prefetch(callback: PrefetchCallback)

    /**
     * Request token.
     */
    fun requestToken(callback: TokenCallback)

    fun getVerifyId(): String?

    interface PrefetchCallback {
        fun onStarted() {}
        fun onSuccess(info: CarrierInfo)
        fun onFailed(reason: String?)
        // This overload and its twin in TokenCallback forward without errorStage, so the stage is
        // lost unless it is overridden.
        fun onFailed(reason: String?, errorStage: String) {
            onFailed(reason)
        }
    }

    interface TokenCallback {
        fun onStarted() {}
        fun onResult(success: Boolean, token: String?, code: String?)
        fun onResult(success: Boolean, token: String?, code: String?, errorStage: String) {
            onResult(success, token, code)
        }
    }
}
