/*
 * Fetches an IM auth token for an account through GetTokenManager and hands it to a
 * DPSAuthTokenGotCallback as a DPSAuthToken. Each request records a start time in
 * ConnectStatistics, and only a usable token records a success time. Each outcome is reported to
 * the callback, a UT monitor event and TLog. Failures map to the numbered error codes below.
 */
package com.alibaba.openatm.openim

import android.alibaba.member.base.MemberInterface
import android.alibaba.track.base.model.TrackMap
import android.os.SystemClock
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.dingpaas.base.DPSAuthToken
import com.alibaba.dingpaas.base.DPSAuthTokenGotCallback
import com.alibaba.im.common.api.pojo.DTAuthTokenPojo
import com.alibaba.im.common.model.im.ConnectStatistics
import com.alibaba.intl.android.mtop.MtopException
import com.alibaba.openatm.openim.token.GetTokenCallback
import com.alibaba.openatm.openim.token.GetTokenManager
import com.alibaba.openatm.util.ImAbUtils
import com.alibaba.openatm.util.ImChannelHelper
import com.alibaba.openatm.util.ImUtils
import com.taobao.tao.log.TLog

class DTAuth {
    companion object {
        private const val ERR_CODE_RESPONSE_EMPTY = 1 // response为空
        private const val ERR_CODE_REQUEST_EXCEPTION = 2  // 请求异常
        private const val ERR_CODE_BIZ_ERR = 3  // 服务端业务错误
        private const val ERR_CODE_RESULT_EMPTY = 4  // 结果为空
        private const val MTOP_ERR_CODE_LOGIN_FAILED = "ANDROID_SYS_LOGIN_FAIL"
        /**
         * The elapsed-realtime start mark pairs with the success mark written before onSuccess, so
         * the measured fetch time excludes the callback's own work.
         */
        @JvmStatic
        fun dtAuthGetToken(aliId: String, callback: DPSAuthTokenGotCallback) {
            ImChannelHelper.getInstance().setTokenGetCustomDomain(true)
            // 更新耗时统计
            ConnectStatistics.getInstance().setGetTokenStartTime(SystemClock.elapsedRealtime())
            ImUtils.monitorUT("ImAuthGetToken", TrackMap("case", "start").addMap("aliId", aliId))
            TLog.loge("[ATM", "MPMSGS", "ImAuthGetToken start aliId = $aliId")

            GetTokenManager.request(aliId, object : GetTokenCallback {
                // The failure is passed to the callback with code 2 and the exception message
                // before any login handling, so the caller is told whatever the A/B switch
                // decides.
                override fun failed(e: MtopException) {
                    callback.onFailure(ERR_CODE_REQUEST_EXCEPTION, e.message)
                    var isLoginDialogShowed = false
                    // A login failure is matched either by exact error code or by substring of the
                    // message; for example, an errorMsg containing ANDROID_SYS_LOGIN_FAIL matches
                    // even when errorCode is something else.
                    if (MTOP_ERR_CODE_LOGIN_FAILED == e.errorCode
                            || (e.errorMsg?.contains(MTOP_ERR_CODE_LOGIN_FAILED) == true)) {
                        // Login state is reset and the dialog shown only when the A/B switch
                        // allows it; the resulting flag goes into the error event so shown and
                        // not-shown failures can be told apart.
                        if (ImAbUtils.showLoginDialogWhenUserLoginFailed()) {
                            val memberInterface: MemberInterface = MemberInterface.getInstance()
                            memberInterface.resetLoginState(SourcingBase.getInstance().applicationContext)
                            memberInterface.showLoginDialog(SourcingBase.getInstance().applicationContext)
                            isLoginDialogShowed = true
                        }
                    }
                    ImUtils.monitorUT(
                            "ImAuthGetToken",
                            TrackMap("aliId", aliId).addMap("errCode", e.errorCode)
                                    .addMap("errMsg", e.errorMsg)
                                    .addMap("case", "error").addMap("loginDialogShowed", isLoginDialogShowed)
                    )
                    TLog.loge(
                            "[ATM",
                            "MPMSGS",
                            "ImAuthGetToken errorCode = ${e.errorCode}, errMsg = ${e.errorMsg} aliId = ${aliId}"
                    )
                }

                // A reply is sorted into three failure cases and one success: a null pojo gives
                // code 1, a bizSuccess other than the exact string "true" (such as "TRUE" or null)
                // gives code 3, and a null result gives code 4. Codes 1 and 4 share the message
                // "result is empty", so only the code separates them.
                override fun success(authTokenPojo: DTAuthTokenPojo?) {
                    authTokenPojo?.let {
                        if ("true" == it.bizSuccess) {
                            it.result?.let {
                                val dpsAuthToken = DPSAuthToken()
                                // Only the access and refresh tokens are copied; other
                                // DPSAuthToken fields keep their defaults.
                                dpsAuthToken.accessToken = it.accessToken
                                dpsAuthToken.refreshToken = it.refreshToken
                                ConnectStatistics.getInstance().setGetTokenSuccessTime(SystemClock.elapsedRealtime())
                                callback.onSuccess(dpsAuthToken)
                                // Unlike the error events, the success event carries no aliId.
                                ImUtils.monitorUT("ImAuthGetToken",TrackMap("case", "success"))
                                TLog.loge("[ATM", "MPMSGS", "ImAuthGetToken success aliId = $aliId")
                            }?:let {
                                callback.onFailure(ERR_CODE_RESULT_EMPTY, "result is empty")
                                ImUtils.monitorUT(
                                        "ImAuthGetToken",
                                        TrackMap("aliId", aliId).addMap("errCode",
                                                ERR_CODE_RESULT_EMPTY).addMap("errMsg", "result is empty")
                                                .addMap("case", "error")
                                )
                                TLog.loge("[ATM", "MPMSGS", "ImAuthGetToken request success but result is empty aliId = $aliId")
                            }
                        } else {
                            callback.onFailure(ERR_CODE_BIZ_ERR, "bizFailed")
                            ImUtils.monitorUT(
                                    "ImAuthGetToken",
                                    TrackMap("aliId", aliId).addMap("errCode", ERR_CODE_BIZ_ERR)
                                            .addMap("errMsg", "bizFailed")
                                            .addMap("case", "error")
                            )
                            TLog.loge("[ATM", "MPMSGS", "ImAuthGetToken bizFailed aliId = $aliId")
                        }
                    }?:let {
                        callback.onFailure(ERR_CODE_RESPONSE_EMPTY, "result is empty")
                        ImUtils.monitorUT(
                                "ImAuthGetToken",
                                TrackMap("aliId", aliId).addMap("errCode",
                                        ERR_CODE_RESPONSE_EMPTY).addMap("errMsg", "result is empty")
                                        .addMap("case", "error")
                        )
                        TLog.loge("[ATM", "MPMSGS", "ImAuthGetToken result is empty aliId = $aliId")
                    }
                }
            })
        }
    }
}
