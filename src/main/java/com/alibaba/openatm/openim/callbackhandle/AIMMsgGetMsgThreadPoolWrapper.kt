/*
 * Wraps a listener held as Any that may implement AIMMsgGetMsgListener, AIMMsgGetLocalMsgListener
 * or both. Each result is moved onto ImThreadPoolManager and forwarded to whichever of those
 * interfaces the wrapped object matches.
 */
package com.alibaba.openatm.openim.callbackhandle

import com.alibaba.dingpaas.aim.AIMMessage
import com.alibaba.dingpaas.aim.AIMMsgGetLocalMsgListener
import com.alibaba.dingpaas.aim.AIMMsgGetMsgListener
import com.alibaba.dingpaas.base.DPSError
import com.alibaba.openatm.openim.callbackhandle.threadpool.ImThreadPoolManager

/**
 * 消息获取的线程池包装类
 */
class AIMMsgGetMsgThreadPoolWrapper (private val aimMsgGetMsgListener: Any?): AIMMsgGetMsgListener , AIMMsgGetLocalMsgListener {
    /**
     * The type checks run inside the task, so a task is queued even when the listener matches
     * neither interface or is null.
     */
    override fun onSuccess(message: AIMMessage?) {
      ImThreadPoolManager.execute {
          if(aimMsgGetMsgListener is AIMMsgGetMsgListener){
              aimMsgGetMsgListener.onSuccess(message)
          }
          if(aimMsgGetMsgListener is AIMMsgGetLocalMsgListener){
              aimMsgGetMsgListener.onSuccess(message)
          }
      }
    }

    override fun onFailure(p0: DPSError?) {
        ImThreadPoolManager.execute {
            if(aimMsgGetMsgListener is AIMMsgGetMsgListener){
                aimMsgGetMsgListener.onFailure(p0)
            }
            if(aimMsgGetMsgListener is AIMMsgGetLocalMsgListener){
                aimMsgGetMsgListener.onFailure(p0)
            }
        }
    }
}
