/*
 * Fetches DT auth tokens per aliId, keeps each result in memory for 5 seconds, and merges
 * concurrent requests for the same aliId so that one network call serves them all. request answers
 * from the cache while it is fresh. Otherwise, under the mRequestingPool lock, it either adds the
 * callback to the pending queue for that aliId or creates the queue and starts a thread that runs
 * an AsyncRequest. AsyncRequest calls dtAuthGetToken synchronously and retries on timeout or
 * network errors, then success or failed removes the queue under the same lock and hands the
 * result to every queued callback. invalidate drops the cached token.
 */
package com.alibaba.openatm.openim.token

import android.alibaba.track.base.model.TrackMap
import com.alibaba.im.common.api.BizChatUtil
import com.alibaba.im.common.api.pojo.DTAuthTokenPojo
import com.alibaba.intl.android.mtop.MtopException
import com.alibaba.openatm.util.ImLog
import com.alibaba.openatm.util.ImUtils
import com.taobao.tao.log.TLog
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue

object GetTokenManager {
    private const val TAG = "GetTokenManager"
    /**
     * Length of the cache window. A token stored at elapsedRealtime 1000 gets validity 6000: a
     * request at 5999 is served from memory, and one at 6000 goes to the network.
     */
    private const val MEMORY_TOKEN_SURVIVAL_TIME = 5000L //内存token有效时间, 5秒后无效
    private const val DEFAULT_CONNECT_TIMEOUT = 10000
    private const val DEFAULT_READ_TIMEOUT = 15000
    private const val DEFAULT_MTOP_RETRY_COUNT = 0
    /**
     * Retries after the first attempt, so a fetch makes at most 4 calls.
     */
    private const val DEFAULT_MAX_RETRY_COUNT = 3
    private val mMemoryAuthTokenPojoMap: ConcurrentHashMap<String, MemoryToken> =
        ConcurrentHashMap()
    /**
     * The presence of a key means a fetch for that aliId is in flight. The check-and-add in
     * request and the removal in success and failed all run inside synchronized(mRequestingPool).
     */
    private val mRequestingPool: ConcurrentHashMap<String, Queue<AsyncRequest>> =
        ConcurrentHashMap()

     /**
      * validity is an absolute elapsedRealtime deadline, not a duration.
      */
     class MemoryToken(val dTAuthTokenPojo: DTAuthTokenPojo, val validity: Long)

    class AsyncRequest constructor(
        val aliId: String,
        val callback: GetTokenCallback?
    ) : Runnable {
        private var mCurrentRetryCount = 0

        override fun run() {
            getToken()
        }

        // Blocks the calling thread, which is the thread started by enqueue. Retries recurse
        // through requestFailed with no delay between attempts.
        fun getToken() {
            if (ImLog.debug()) {
                ImLog.eLogin(TAG, "getToken请求发起")
            }
            try {
                val pojo = BizChatUtil.getInstance().dtAuthGetToken(
                    aliId,
                    DEFAULT_CONNECT_TIMEOUT,
                    DEFAULT_READ_TIMEOUT,
                    DEFAULT_MTOP_RETRY_COUNT
                )
                if (null != pojo) {
                    success(aliId, pojo)
                    finished(this)
                } else {
                    // The message for an empty result matches neither retryable pattern, so an
                    // empty result fails at once without a retry.
                    requestFailed(MtopException("result is empty"))
                }
            } catch (e: MtopException) {
                requestFailed(e)
            }
        }

        fun requestFailed(e: MtopException) {
            val errorMsg = e.errorMsg ?: ""
            // Because of the && short-circuit, the counter only advances for a matching message.
            // It retries at counts 0, 1 and 2 and fails when the count reaches 3.
            if ((errorMsg.contains("ANDROID_SYS_MTOP_APICALL_ASYNC_TIMEOUT")
                        || errorMsg.contains("ANDROID_SYS_NETWORK_ERROR"))
                && mCurrentRetryCount++ < DEFAULT_MAX_RETRY_COUNT
            ) {
                ImUtils.monitorUT(
                    "ImAuthGetToken", TrackMap("case", "retry").addMap("count", mCurrentRetryCount)
                )
                getToken()
            } else {
                failed(aliId, e)
                finished(this)
            }
            // This runs after any nested retry returns, so log lines appear innermost first, and
            // the outer ones show the final shared count.
            TLog.loge(
                "[ATM",
                "MPMSGS",
                "$TAG requestFailed :  aliId = $aliId，count = $mCurrentRetryCount, errMsg = ${e.errorMsg}, errCode = ${e.errorCode}"
            )
        }

    }

    fun invalidate(aliId: String) {
        mMemoryAuthTokenPojoMap.remove(aliId)
        TLog.loge("[ATM", "MPMSGS", "$TAG invalidate :  aliId = $aliId")
    }

    fun request(aliId: String, callback: GetTokenCallback?) {
        val token = mMemoryAuthTokenPojoMap[aliId]
        ImLog.dLogin(TAG, "requestToken start aliId = $aliId")
        TLog.loge("[ATM", "MPMSGS", "$TAG requestToken start aliId = $aliId")
        // With no cached entry the deadline is 0, so the call always falls through to a fetch.
        if (android.os.SystemClock.elapsedRealtime() < (token?.validity ?: 0L)) {
            ImLog.dLogin(
                TAG,
                "response by memoryToken"
            )
            // The cached token is delivered synchronously on the caller's thread.
            callback?.success(token?.dTAuthTokenPojo)
            TLog.loge(
                "[ATM",
                "MPMSGS",
                "$TAG response by memoryToken, accessToken = "+maskToken(token?.dTAuthTokenPojo?.result?.accessToken) +", refreshToken = " +maskToken(token?.dTAuthTokenPojo?.result?.refreshToken)+"  aliId = $aliId"
            )
        } else synchronized(mRequestingPool) {
            val asyncRequests = mRequestingPool[aliId]
            if (null != asyncRequests) {
                // A null callback joining an in-flight fetch is not queued. The AsyncRequest here
                // only holds the callback and is never run.
                callback?.let { AsyncRequest(aliId, it) }?.let { asyncRequests.add(it) }
                if (ImLog.debug()) {
                    ImLog.dLogin(TAG, "wait for response")
                }
                TLog.loge(
                    "[ATM",
                    "MPMSGS",
                    "$TAG wait for response, asyncRequests count = ${asyncRequests.size} aliId = $aliId"
                )
            } else {
                // The first request's AsyncRequest is both queued, so its own callback gets the
                // result, and run.
                enqueue(AsyncRequest(aliId, callback))
            }
        }
    }

    // 日志中隐藏token明文
    private fun maskToken(token: String?): String? {
        // Returns a null or empty token unchanged and replaces any other value with "***".
        return if (token.isNullOrEmpty()) token else "***"
    }

    private fun enqueue(asyncRequest: AsyncRequest) {
        if (ImLog.debug()) {
            ImLog.dLogin(TAG, "enqueue")
        }

        // When called from request, the queue is known to be absent, so the else branch is the one
        // taken.
        var asyncRequests = mRequestingPool[asyncRequest.aliId]
        if (null != asyncRequests) {
            asyncRequests.offer(asyncRequest)
        } else {
            asyncRequests = LinkedBlockingQueue()
            asyncRequests.offer(asyncRequest)
            mRequestingPool[asyncRequest.aliId] = asyncRequests
        }
        ImUtils.monitorUT("ImAuthGetToken", TrackMap("case", "enqueue_start"))
        TLog.loge(
            "[ATM",
            "MPMSGS",
            "$TAG enqueue_start aliId = ${asyncRequest.aliId}"
        )
        // Each fetch gets its own new thread rather than a pooled one.
        val thread = Thread {
            ImUtils.monitorUT("ImAuthGetToken", TrackMap("case", "enqueue_run"))
            TLog.loge(
                "[ATM",
                "MPMSGS",
                "$TAG enqueue_run aliId = ${asyncRequest.aliId}"
            )
            asyncRequest.run()
        }
        thread.priority = Thread.MAX_PRIORITY
        thread.start()
    }

    private fun success(aliId: String, dtAuthTokenPojo: DTAuthTokenPojo) {
        if (ImLog.debug()) {
            ImLog.dLogin(TAG, "success : aliId = $aliId, token = $dtAuthTokenPojo")
        }
        // The cache is written before callbacks run, so a request arriving now is served from
        // memory instead of starting a new fetch.
        mMemoryAuthTokenPojoMap[aliId] = MemoryToken(dtAuthTokenPojo, android.os.SystemClock.elapsedRealtime() + MEMORY_TOKEN_SURVIVAL_TIME)
        // Because removal takes the same lock, any callback added in request is either in this
        // queue or starts a new fetch. If there is no queue, nothing is delivered and the log
        // below is skipped.
        val asyncRequests = synchronized(mRequestingPool) { mRequestingPool.remove(aliId) } ?: return
        var asyncRequest = asyncRequests.poll()
        while (null != asyncRequest) {
            asyncRequest.callback?.success(dtAuthTokenPojo)
            asyncRequest = asyncRequests.poll()
        }
        TLog.loge(
            "[ATM",
            "MPMSGS",
            "$TAG success :  aliId = $aliId, token = $dtAuthTokenPojo"
        )

    }

    private fun failed(aliId: String, e: MtopException) {
        if (ImLog.debug()) {
            ImLog.eLogin(
                TAG,
                "failed : aliId = $aliId, e = ${e.errorCode}, ${e.errorMsg}, ${e.errorStatusCode}"
            )
        }
        // Failure leaves the cache untouched, so a token that is still fresh keeps being served.
        val asyncRequests = synchronized(mRequestingPool) { mRequestingPool.remove(aliId) } ?: return
        var asyncRequest = asyncRequests.poll()
        while (null != asyncRequest) {
            asyncRequest.callback?.failed(e)
            asyncRequest = asyncRequests.poll()
        }
        TLog.loge(
            "[ATM",
            "MPMSGS",
            "$TAG failed :  aliId = $aliId, e = ${e.errorCode}, ${e.errorMsg}, ${e.errorStatusCode}"
        )
    }

    private fun finished(asyncRequest: AsyncRequest) {
        TLog.loge("[ATM", "MPMSGS", "$TAG finished :  aliId = ${asyncRequest.aliId}")

    }

}
