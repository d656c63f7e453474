/*
 * Bridges HTTP requests from the dingpaas SDK to the app's HttpClient. send starts a new
 * max-priority thread for each request, and only GET is served. Each outcome goes to the given
 * callback, either as onSuccess with the body bytes or as onFailure with a DPSGaeaHttpErrorResult
 * tagged with SCOPE; failures from get are also reported to monitorUT.
 */
package com.alibaba.openatm.openim.weaknet

import android.alibaba.track.base.model.TrackMap
import android.net.TrafficStats
import com.alibaba.dingpaas.base.DPSGaeaHttpErrorResult
import com.alibaba.dingpaas.base.DPSGaeaHttpRequest
import com.alibaba.dingpaas.base.DPSGaeaHttpResponse
import com.alibaba.dingpaas.base.DPSHttpRequestCallback
import com.alibaba.dingpaas.base.DPSHttpSendRequestCallback
import com.alibaba.intl.android.network.HttpClient
import com.alibaba.intl.android.network.http.io.ConnectUrl
import com.alibaba.openatm.util.ImLog
import com.alibaba.openatm.util.ImUtils
import java.net.HttpURLConnection

class DPSHttpRequestImpl : DPSHttpRequestCallback {
    companion object {
        const val CONNECT_TIMEOUT = 10000
        const val READ_TIMEOUT = 10000
        const val TAG = "DPSHttpRequestImpl"
        const val SCOPE = "android.alibaba.openatm.openim.weaknet.DPSHttpRequestImpl.DPSHttpRequestImpl"
    }

    override fun send(dpsGaeaHttpRequest: DPSGaeaHttpRequest, dpsHttpSendRequestCallback: DPSHttpSendRequestCallback) {
        val sendThread = Thread {
            // runCatching stops an exception thrown inside a callback from escaping and ending the
            // thread with an uncaught error; such an exception is silently dropped.
            kotlin.runCatching {
                // Matching is case-sensitive, so any method other than exactly "GET" (even "get")
                // is answered with a failure carrying code "405".
                when (dpsGaeaHttpRequest.method) {
                    "GET" -> get(dpsGaeaHttpRequest.url, dpsGaeaHttpRequest, dpsHttpSendRequestCallback)
                    else -> dpsHttpSendRequestCallback.onFailure(
                        DPSGaeaHttpErrorResult(
                            SCOPE,
                            -1,
                            "${HttpURLConnection.HTTP_BAD_METHOD}",
                            "unsupportedMethod",
                            "unsupportedMethod(${dpsGaeaHttpRequest.method})",
                            "unsupportedMethod",
                            false
                        )
                    )
                }
            }
        }
        sendThread.priority = Thread.MAX_PRIORITY
        sendThread.start()
    }

    override fun start() {
    }

    private fun get(urlStr: String, req: DPSGaeaHttpRequest, callback: DPSHttpSendRequestCallback) {
        try {
            // Tags this thread's sockets with its id so TrafficStats can attribute the traffic;
            // toInt truncates the Long id.
            TrafficStats.setThreadStatsTag(Thread.currentThread().id.toInt())
            val httpResponse = HttpClient.get(ConnectUrl.build(urlStr), "default")
            // Only exactly 200 counts as success, so a 204 goes to the failure branch with code
            // "204".
            if (httpResponse.statusCode == HttpURLConnection.HTTP_OK) {
                if (ImLog.debug()) {
                    ImLog.d(TAG, "get: response = ${httpResponse.body}")
                }
                // The body string is encoded with Kotlin's default UTF-8 charset, and the status
                // is passed as text, e.g. "200".
                callback.onSuccess(req,
                    DPSGaeaHttpResponse(
                        httpResponse.statusCode.toString(), 0, "", httpResponse.body.toByteArray(), null, null
                    )
                )
            } else {
                callback.onFailure(
                    DPSGaeaHttpErrorResult(
                        SCOPE,
                        -1,
                        "${httpResponse.statusCode}",
                        "responseError",
                        "responseError(${httpResponse.statusCode})",
                        "responseError",
                        false
                    )
                )
                ImUtils.monitorUT("DPSHttpReqErr", TrackMap("err", "respon").addMap("stage", "openConn"))
            }
        } catch (e: Exception) {
            // An exception from building the URL, the request or the success callback lands here
            // and is reported with code "400" and the exception message, which may be null.
            callback.onFailure(
                DPSGaeaHttpErrorResult(
                    SCOPE, -1, "400", "openConnectionFailed", e.message, "openConnectionFailed", true
                )
            )
            ImUtils.monitorUT("DPSHttpReqErr", TrackMap("err", e.message).addMap("stage", "openConn"))
        }

    }
}
