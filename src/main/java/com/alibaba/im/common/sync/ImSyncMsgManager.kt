/*
 * Fetches one page of up to LIST_CONV_MSG_PAGE_SIZE remote messages after a given time for each
 * conversation in a list, one conversation at a time, and hands them to the login and message
 * services. start stores the callback, and doNext takes the next conversation id and posts its
 * fetch on the shared handler. Each success or error leads back to doNext, and the callback fires
 * with true once the list is empty or the account is logged in.
 */
package com.alibaba.im.common.sync

import android.alibaba.support.func.AFunc1
import android.alibaba.track.base.model.TrackFrom
import android.os.Handler
import com.alibaba.dingpaas.aim.AIMMessage
import com.alibaba.im.common.ImEngine
import com.alibaba.openatm.callback.ImListMessageCallback

class ImSyncMsgManager(
    val selfAliId: String,
    private val convs: ArrayList<String>,
    val localLatestMsgTime: Long,
    val handler: Handler?
) {
    private var mCallback: AFunc1<Boolean>? = null

    private fun doNext() {
        // 已登录则结束同步
        if (ImEngine.withAliId(selfAliId).loginService.isLogin) {
            end()
            return
        }
        // convs is consumed from the front, so the list passed in is emptied as the sync proceeds.
        val cId: String? = if (convs.isEmpty()) null else convs.removeAt(0)
        if (cId != null) {
            handler?.post { listRemoteMsgByIMSDK(cId) }
            return
        }
        end()
    }

    private fun end() {
        // The callback receives true whether the individual fetches succeeded or failed.
        mCallback?.call(true)
    }

    private fun listRemoteMsgByIMSDK(cId: String) {
        ImEngine.withAliId(selfAliId).imMessageService.listNextMessagesForSyncRemote(
            cId, localLatestMsgTime, LIST_CONV_MSG_PAGE_SIZE,
            object : ImListMessageCallback {
                override fun onSuccess(
                    hasMore: Boolean,
                    nextCursor: Long,
                    result: ArrayList<AIMMessage>
                ) {
                    // Results reach the services on the handler thread, while doNext runs at once
                    // on the callback's thread and posts the next fetch.
                    handler?.post {
                        ImEngine.withAliId(selfAliId).run {
                            loginService.onMsgAdded(result)
                            imMessageService.onMsgAdded(result)
                        }
                    }
                    doNext()
                }

                // A failed conversation is skipped and the sync moves on to the next one.
                override fun onError(t: Throwable, errorMsg: String) {
                    doNext()
                }
            }, TrackFrom("ImSyncManager")
        )
    }

    fun start(callback: AFunc1<Boolean>) {
        mCallback = callback
        doNext()
    }

    companion object {
        private const val LIST_CONV_MSG_PAGE_SIZE = 10
    }
}
