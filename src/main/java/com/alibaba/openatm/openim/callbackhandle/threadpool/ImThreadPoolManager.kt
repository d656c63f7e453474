/*
 * Runs IM callback work either through TaskFactory jobs or on a dedicated fixed-size thread pool,
 * and an AB switch picks which one on each call. The pool is built once, when the object is first
 * used. Its size and keep-alive come from the "im_wrapper_callback_config" remote config group,
 * with fallbacks, and its threads get numbered names and maximum priority.
 */
package com.alibaba.openatm.openim.callbackhandle.threadpool

import android.nirvana.core.async.TaskFactory
import com.alibaba.openatm.util.ImAbUtils
import com.alibaba.openatm.util.ImLog
import com.taobao.orange.OrangeConfig
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object ImThreadPoolManager {

    private val threadPool: ThreadPoolExecutor

    init {
        val config = OrangeConfig.getInstance().getConfigs("im_wrapper_callback_config")
        // If the config group or the key is missing, the pool uses 7 threads. The value is parsed
        // with toInt, so a non-numeric string throws while the object initializes.
        val coreSize = config?.get("pool_size")?.toInt() ?: 7
        // Read as milliseconds to match the TimeUnit below. The default is 60 * 1000 = 60000, or
        // one minute.
        val keepAliveTime = config?.get("keep_alive_time")?.toLong() ?: 60 * 1000L

        // Core and maximum size are the same, so the pool never grows past coreSize. With the
        // unbounded deque, extra tasks wait in the queue instead of being rejected.
        threadPool = ThreadPoolExecutor(
            coreSize,
            coreSize,
            keepAliveTime,
            TimeUnit.MILLISECONDS,
            LinkedBlockingDeque(),
            object : ThreadFactory {
                private var index = 0

                override fun newThread(r: Runnable): Thread {
                    val threadName = "ImWrapperCallback" + index++
                    ImLog.debug()
                    return Thread(r, threadName).apply {
                        priority = Thread.MAX_PRIORITY
                    }
                }
            }
        )

    }

    fun execute(runnable: () -> Unit) {
        // The switch is read on every call, so work can move between the two executors at runtime
        // without rebuilding the pool.
        if (ImAbUtils.useDefaultThreadPool()) {
            TaskFactory.forJob {
                runnable.invoke()
            }.execute()
        } else {
            threadPool.execute {
                runnable.invoke()
            }
        }
    }

}
