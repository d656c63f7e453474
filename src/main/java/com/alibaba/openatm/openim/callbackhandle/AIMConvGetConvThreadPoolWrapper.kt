/*
 * Wraps a conversation-fetch listener so its success and failure results are delivered on
 * ImThreadPoolManager rather than on the thread that reports them. With a null listener the task
 * is still submitted but does nothing.
 */
package com.alibaba.openatm.openim.callbackhandle

import com.alibaba.dingpaas.aim.AIMConvGetConvListener
import com.alibaba.dingpaas.aim.AIMConversation
import com.alibaba.dingpaas.base.DPSError
import com.alibaba.openatm.openim.callbackhandle.threadpool.ImThreadPoolManager

open class AIMConvGetConvThreadPoolWrapper(private val aimConvGetConvListener: AIMConvGetConvListener?) :
    AIMConvGetConvListener {
    override fun onSuccess(sessionList: ArrayList<AIMConversation>?) {
        ImThreadPoolManager.execute {
            aimConvGetConvListener?.onSuccess(sessionList)
        }
    }

    override fun onFailure(p0: DPSError?) {
        ImThreadPoolManager.execute {
            aimConvGetConvListener?.onFailure(p0)
        }
    }
}
