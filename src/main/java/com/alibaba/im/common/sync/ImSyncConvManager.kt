/*
 * Pages through the remote conversation list from newest to oldest, collecting cIds whose last
 * message time is later than startTime. It then asks the IM SDK to fetch those conversations. Work
 * runs on the given Handler: start posts sync, and sync and listRemoteConvByIMSDK retry through
 * doNext, which picks the next step from isSyncedFromMtop and delays it by a random backoff. Two
 * failure counters, one per stage, cap retries at three. end reports the accumulated cIds and an
 * ErrorCode once through the callback passed to start.
 */
package com.alibaba.im.common.sync

import android.alibaba.support.func.AFunc1
import android.alibaba.track.base.model.TrackFrom
import android.alibaba.track.base.model.TrackMap
import android.os.Handler

import androidx.annotation.VisibleForTesting

import com.alibaba.im.common.ImEngine
import com.alibaba.im.common.api.BizChatUtil
import com.alibaba.openatm.callback.ImCallback
import com.alibaba.openatm.exception.ImException
import com.alibaba.openatm.model.ImConversation
import com.alibaba.openatm.util.ImUtils

import kotlin.math.min

class ImSyncConvManager (val selfAliId : String, val startTime : Long, val handler: Handler?) {
    companion object {
        /**
         * Number of conversations asked for per page request.
         */
        const val LIST_CONV_PAGE_SIZE = 10
        /**
         * Either failure counter reaching this value stops the sync with the matching ErrorCode.
         */
        const val MAX_REQUEST_FAILED_COUNT = 3
    }
    /**
     * 循环分页同步远程会话的List<CId>，交给IM SDK
     */
    private var endTime: Long = 0
    /**
     * Counts failed page requests; reset to 0 whenever a non-null response arrives, so only
     * consecutive failures count.
     */
    private var mMtopReqFailedCount = 0
    /**
     * Counts failed or empty SDK fetches; nothing here resets it, so three failures in total end
     * the sync.
     */
    private var mRpcFailedCount = 0
    /**
     * Set once a page reaches a conversation no newer than startTime, meaning collection is done;
     * doNext then retries the SDK fetch instead of paging.
     */
    private var isSyncedFromMtop = false
    /**
     * 远程会话CId，通过ICBU分页Mtop请求取得
     */
    private var cIds: ArrayList<String> = ArrayList<String>()
    /**
     * Stays null until start is called, so end is a no-op before that.
     */
    private var mCallback: AFunc1<Result>? = null

    private fun end(errorCode: ErrorCode) {
        // Reports startTime as localLatestMsgTime together with the live cIds list, not a copy.
        mCallback?.call(Result(startTime, cIds, errorCode))
    }

    fun doNext() {
        // The counters are checked before scheduling, so the largest count reaching getInterval is
        // 2.
        if (mMtopReqFailedCount >= MAX_REQUEST_FAILED_COUNT) {
            end(ErrorCode.ICBU_SERVER_ERROR)
            return
        }
        if (mRpcFailedCount >= MAX_REQUEST_FAILED_COUNT) {
            end(ErrorCode.DING_PAAS_SERVER_ERROR)
            return
        }
        if (isSyncedFromMtop) {
            // If handler is null, nothing is posted and the sync stalls without calling back.
            handler?.postDelayed({
                listRemoteConvByIMSDK()
            }, getInterval(mRpcFailedCount))
        } else{
            handler?.postDelayed({
                sync()
            }, getInterval(mMtopReqFailedCount))
        }
    }

    @VisibleForTesting
    fun getInterval(reqFailedCount : Int) : Long {
        // Delay is random times count squared times 1000 ms, capped at 5000: count 0 gives 0 ms,
        // count 1 under 1000 ms, count 2 under 4000 ms.
        return min((Math.random() * Math.pow(reqFailedCount.toDouble(), 2.0) * 1000).toLong(), 5000L)
    }
    /**
     * 将同步得到的cId列表交给IM SDK进行查询。
     */
    @VisibleForTesting
    fun listRemoteConvByIMSDK() {
        // Sends every cId collected across all pages in one request.
        ImEngine.withAliId(selfAliId).imConversationService.getRemoteConversations(cIds, object : ImCallback<List<ImConversation>> {
            override fun onError(e: Throwable?, errorMsg: String?) {
                // Counted before doNext runs, so the third failure ends with
                // DING_PAAS_SERVER_ERROR.
                mRpcFailedCount ++
                if (e is ImException && e.errorCode == 4000008) {
                    // token过期
                    end(ErrorCode.TOKEN_EXPIRED)
                    ImUtils.monitorUT(
                        "ImSyncMonitor",
                        TrackMap("selfAliId", selfAliId)
                            .addMap("event", "listConversationsError")
                            .addMap("error", "token expired")
                    )
                } else {
                    // retry
                    doNext()
                }
            }

            override fun onSuccess(result: List<ImConversation>?) {
                // A null result counts as a failure and retries, while any non-null list, even an
                // empty one, ends successfully; the returned conversations are not read here.
                if (result == null) {
                    // retry
                    mRpcFailedCount ++
                    doNext()
                    return
                }
                end(ErrorCode.NO_ERROR)
            }
        }, TrackFrom("ImSyncMonitor"))
    }

    fun start(callback : AFunc1<Result>) {
        // endTime starts at now and serves as the page cursor, moving back to the send time of
        // each conversation processed.
        endTime = System.currentTimeMillis()
        mCallback = callback
        handler?.post {
            sync()
        }
    }

    fun sync() {
        try {
            val map = TrackMap("selfAliId", selfAliId)
                .addMap("startTime", startTime)
                .addMap("endTime", endTime)
            ImUtils.monitorUT(
                "ImSyncMonitor",
                map.addMap("event", "listConversationsStart")
            )
            val response =
                BizChatUtil.getInstance().listConversations(
                    selfAliId,
                    endTime,
                    LIST_CONV_PAGE_SIZE
                )
            if (response == null) {
                // retry
                ImUtils.monitorUT(
                    "ImSyncMonitor",
                    map.addMap("event", "listConversationsEnd")
                        .addMap("response", "response is empty")
                )
                mMtopReqFailedCount ++
                doNext()
                return
            } else {
                // Only a null response counts as a failure; an empty page ends the sync
                // successfully below.
                mMtopReqFailedCount = 0
            }
            val conversations = response.dataList
            if (conversations == null || conversations.size == 0) {
                ImUtils.monitorUT(
                    "ImSyncMonitor",
                    map.addMap("event", "listConversationsEnd")
                        .addMap("response", "data list is empty")
                )
                end(ErrorCode.NO_ERROR)
                return
            }
            // Example: startTime 1000 and a page with times 3000, 2000 and 900 collects two cIds,
            // leaves endTime at 900 and marks the sync done; if all three were newer, endTime
            // becomes the last time and doNext fetches the next page after a 0 ms delay, since the
            // counter was just reset.
            for (conversation in conversations) {
                endTime = conversation.msgSendTime
                if (startTime >= endTime) {
                    // 本地的时间戳在分页拉取到的会话中，所以需要更新
                    isSyncedFromMtop = true
                    break
                }
                val cid = ImUtils.getCIdWithDomainSuffix(conversation.cid)
                cIds.add(cid)
            }
            ImUtils.monitorUT(
                "ImSyncMonitor",
                map.addMap("event", "listConversationsEnd")
                    .addMap("hasMore", response.hasMore)
                    .addMap("response", "response size = " + response.dataList.size)
                    .addMap("nextTimeStamp", response.nextTimeStamp)
                    .addMap("newEndTime", endTime)
            )
            // cIds gathers over all pages, so it is empty only if the very first conversation was
            // already no newer than startTime.
            if (cIds.isEmpty()) {
                // 本地时间戳晚于最新的会话的最后一次消息，不需要刷新
                // reset isSynced
                isSyncedFromMtop = false
                end(ErrorCode.NO_ERROR)
                return
            }
            if (isSyncedFromMtop) {
                listRemoteConvByIMSDK()
            } else {
                // retry
                doNext()
            }
        } catch (e : Exception) {
            // retry
            mMtopReqFailedCount ++
            doNext()
            // doNext only posts or ends, so this log still runs; on the third failure the callback
            // has already fired by now.
            ImUtils.monitorUT(
                "ImSyncMonitor",
                TrackMap("selfAliId", selfAliId)
                    .addMap("event", "listConversationsError")
                    .addMap("error", e.message)
                    .addMap("startTime", startTime)
                    .addMap("requestFailedCount", mMtopReqFailedCount)
            )
        }
    }

    enum class ErrorCode {
        NO_ERROR,
        TOKEN_EXPIRED,
        ICBU_SERVER_ERROR,
        DING_PAAS_SERVER_ERROR,
    }

    /**
     * cIds is the same list the manager filled, passed without copying.
     */
    class Result(val localLatestMsgTime : Long, val cIds : ArrayList<String>, val errorCode : ErrorCode)
}
