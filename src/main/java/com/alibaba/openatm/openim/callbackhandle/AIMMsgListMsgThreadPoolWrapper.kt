/*
 * Wraps a listener held as Any for previous, next and local message-list queries. Each result is
 * forwarded on ImThreadPoolManager to whichever of those listener interfaces the wrapped object
 * implements. Which callbacks reach which interface depends on the overload.
 */
package com.alibaba.openatm.openim.callbackhandle

import com.alibaba.dingpaas.aim.AIMMessage
import com.alibaba.dingpaas.aim.AIMMsgListLocalMsgsListener
import com.alibaba.dingpaas.aim.AIMMsgListNextMsgsListener
import com.alibaba.dingpaas.aim.AIMMsgListPreviousMsgsListener
import com.alibaba.dingpaas.base.DPSError
import com.alibaba.openatm.openim.callbackhandle.threadpool.ImThreadPoolManager

/**
 * 消息获取的线程池包装类
 */
class AIMMsgListMsgThreadPoolWrapper(private val aimMsgListMsgsListener: Any?): AIMMsgListPreviousMsgsListener, AIMMsgListNextMsgsListener, AIMMsgListLocalMsgsListener {
    /**
     * The single-argument failure goes only to a local-list listener, and the check happens before
     * submission, so nothing is queued for other listener types.
     */
    override fun onFailure(p0: DPSError?) {
        if(aimMsgListMsgsListener is AIMMsgListLocalMsgsListener){
            ImThreadPoolManager.execute {
                aimMsgListMsgsListener.onFailure(p0)
            }
        }
    }

    /**
     * Success is checked against previous, next and local in that order inside one task, with the
     * list and boolean passed through unchanged.
     */
    override fun onSuccess(p0: ArrayList<AIMMessage>?, p1: Boolean) {
        ImThreadPoolManager.execute {
            if(aimMsgListMsgsListener is AIMMsgListPreviousMsgsListener){
                aimMsgListMsgsListener.onSuccess(p0,p1)
            }
            if(aimMsgListMsgsListener is AIMMsgListNextMsgsListener){
                aimMsgListMsgsListener.onSuccess(p0,p1)
            }
            if(aimMsgListMsgsListener is AIMMsgListLocalMsgsListener){
                aimMsgListMsgsListener.onSuccess(p0,p1)
            }
        }
    }

    /**
     * The two-argument failure is forwarded only to previous- and next-list listeners; local-list
     * listeners never receive it.
     */
    override fun onFailure(p0: ArrayList<ArrayList<AIMMessage>>?, p1: DPSError?) {
        ImThreadPoolManager.execute {
            if(aimMsgListMsgsListener is AIMMsgListPreviousMsgsListener){
                aimMsgListMsgsListener.onFailure(p0,p1)
            }
            if(aimMsgListMsgsListener is AIMMsgListNextMsgsListener){
                aimMsgListMsgsListener.onFailure(p0,p1)
            }
        }
    }

}
