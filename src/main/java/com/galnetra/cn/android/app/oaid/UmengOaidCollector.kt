/*
 * Fetches an OAID for a provider callback by initializing the Umeng SDK first, reporting any
 * outcome other than READY as a fail reason, and otherwise forwarding UMConfigure.getOaid's value
 * through deliverResult.
 */
package com.galnetra.cn.android.app.oaid

import android.content.Context
import com.galnetra.cn.android.app.umeng.UmengSdkInitializer
import com.alibaba.intl.android.tc.flowin.ITcOaidProvider
import com.umeng.commonsdk.UMConfigure
import unnamed.DplLogger

class UmengOaidCollector : ITcOaidProvider {

    override fun requestOaid(context: Context, callback: ITcOaidProvider.Callback) {
        val initResult = UmengSdkInitializer.init(context)
        // The when is used as a value, so it must cover every InitResult; only READY lets the
        // request continue.
        val failReason = when (initResult) {
            UmengSdkInitializer.InitResult.READY -> null
            UmengSdkInitializer.InitResult.PRIVACY_NOT_AGREED -> "privacyNotAgreed"
            UmengSdkInitializer.InitResult.FAILED -> "initFailed"
        }
        if (failReason != null) {
            callback.onFail(failReason)
            return
        }

        try {
            // The OAID arrives later in the lambda, so the catch only covers exceptions thrown
            // during the call itself.
            UMConfigure.getOaid(context.applicationContext) { oaid ->
                deliverResult(callback, oaid)
            }
        } catch (e: Throwable) {
            DplLogger.logDebug(TAG, "getOaid failed\n${e.stackTraceToString()}")
            callback.onFail("sdkThrew")
        }
    }

    companion object {
        const val TAG = "UmengOaidCollector"

        @JvmStatic
        fun deliverResult(callback: ITcOaidProvider.Callback, oaid: String?) {
            // Passes the oaid unchanged, including null.
            callback.onResult(oaid)
        }
    }
}
