/*
 * Runs a repeating background sync of conversations and messages for one account while its IM
 * connection is down, driven by login status events. setup registers a login listener that turns
 * connection status and return codes into events for process, which drives the state machine.
 * Entering RUNNING starts a dedicated HandlerThread through startSync, and its first sync is
 * posted after getInterval. Each sync fetches changed conversations through ImSyncConvManager and
 * then their messages through ImSyncMsgManager. doNext then ends the task if the network is gone
 * or the account is logged in, or else schedules the next run. process, cancel and startSync are
 * synchronized on the instance and share the handler and thread fields, which are also passed to
 * the helper managers.
 */
package com.alibaba.im.common.sync

import android.alibaba.track.base.model.TrackMap
import android.os.Handler
import android.os.HandlerThread
import androidx.annotation.VisibleForTesting
import com.alibaba.im.common.ImEngine
import com.alibaba.im.common.login.ConnectionStatus
import com.alibaba.openatm.util.ImAbUtils
import com.alibaba.openatm.util.ImNetworkUtil
import com.alibaba.openatm.util.ImUtils

/**
 * One instance per selfAliId, obtained through getSyncManager. It moves IDLE to RUNNING on
 * DISCONNECTED, moves to DESTROYED on any terminal event, and goes back to IDLE only on AUTHED
 * while RUNNING or DESTROYED.
 */
class ImSyncManager(val selfAliId: String) {
    /**
     * Set once by setup so the login listener is registered only once per manager.
     */
    private var isSetup: Boolean = false
    private var mHandler: Handler? = null
    private var mSyncThread: HandlerThread? = null

    enum class State {
        IDLE,
        RUNNING,
        DESTROYED
    }

    enum class Event {
        NONE_NETWORK,
        AUTHED,
        DISCONNECTED,
        TOKEN_EXPIRED,
        KICK_OUT,
        LOG_OUT,
        SERVER_ERROR,
        CONNECT_FAILED
    }

    /**
     * Wall-clock start of the latest sync run, 0 until the first one; doNext spaces runs from this
     * value.
     */
    private var lastRuntime = 0L

    @VisibleForTesting
    var baseInterval = 10 * 1000L // 默认 10s

    @VisibleForTesting
    fun getInterval(): Long {
        return baseInterval + if (ImUtils.foreground()) 0L else 30 * 1000L // 前后台 30s 差
    }

    @Volatile
    private var mState = State.IDLE

    /**
     * Called when a sync run finishes. With no network it ends the task through NONE_NETWORK, and
     * once logged in it ends it through AUTHED. Otherwise the next start is kept at least one
     * interval after the previous one. Example: with an interval of 10000 ms and a last start 4000
     * ms ago, the delay is 6000 ms; after 15000 ms the delay is 0.
     */
    private fun doNext() {
        if (!ImNetworkUtil.isNetworkConnected()) {
            process(Event.NONE_NETWORK)
            return
        }
        if (ImEngine.withAliId(selfAliId).loginService.isLogin) {
            process(Event.AUTHED)
            return
        }
        val runtime = System.currentTimeMillis() - lastRuntime
        val interval = getInterval()
        mHandler?.postDelayed({
            sync()
        }, if (runtime > interval) 0 else interval - runtime)
    }

    @Synchronized
    fun cancel() {
        // DESTROYED is only ever set right after cancel, so a repeated terminal event does not
        // quit the thread or log a cancel again.
        if (mState == State.DESTROYED) return
        mSyncThread?.quitSafely()
        mSyncThread = null
        mHandler?.removeCallbacksAndMessages(null)
        mHandler = null
        ImUtils.monitorUT(
            "ImSyncMonitor", TrackMap("selfAliId", selfAliId)
                .addMap("event", "syncTaskCancel")
        )
    }

    @Synchronized
    fun process(event: Event) {
        when (event) {
            // Terminal events stop any scheduled sync and force DESTROYED before the state switch
            // below, so that switch sees DESTROYED and only AUTHED can leave it.
            Event.KICK_OUT, Event.LOG_OUT, Event.NONE_NETWORK, Event.TOKEN_EXPIRED, Event.CONNECT_FAILED, Event.SERVER_ERROR -> {
                cancel()
                mState = State.DESTROYED
            }
            else -> {

            }
        }
        when (mState) {
            State.IDLE -> {
                when (event) {
                    Event.DISCONNECTED -> {
                        startSync()
                        // startSync leaves mSyncThread unset when there is no network, so in that
                        // case the state stays IDLE instead of claiming a running task.
                        if (mSyncThread != null) mState = State.RUNNING
                    }
                    else -> {
                    }
                }
            }
            State.RUNNING -> {
                when (event) {
                    // FIXME 状态说明，同步任务运行中 event都应该做些什么？
                    Event.AUTHED -> {
                        // A successful login while syncing stops the task and makes the manager
                        // ready for the next disconnect.
                        cancel()
                        mState = State.IDLE
                    }
                    else -> {
                    }
                }
            }
            State.DESTROYED -> {
                when (event) {
                    Event.AUTHED -> {
                        mState = State.IDLE
                    }
                    else -> {

                    }
                }
            }
        }
    }

    fun setup() {
        if (isSetup) {
            return
        }
        isSetup = true
        // An AUTHED status always maps to the AUTHED event. Otherwise, retCode 104 to 107 choose a
        // terminal event, and any other code counts as a plain disconnect, which is what starts
        // syncing from IDLE.
        ImEngine.withAliId(selfAliId).loginService.addLoginStatusChangeListener { state, retCode, info, url ->
            if (state == ConnectionStatus.AUTHED) {
                process(Event.AUTHED)
            } else {
                when (retCode) {
                    104 -> process(Event.TOKEN_EXPIRED)
                    105 -> process(Event.KICK_OUT)
                    106 -> process(Event.LOG_OUT)
                    107 -> process(Event.CONNECT_FAILED)
                    else -> process(Event.DISCONNECTED)
                }
            }
        }
    }

    @Synchronized
    fun startSync() {
        if (!ImNetworkUtil.isNetworkConnected()) return
        // The remote interval is reread each time a task starts, overwriting baseInterval.
        baseInterval = ImAbUtils.getSyncImDataInterval().toLong()
        mSyncThread = HandlerThread("ImConvSyncThread").apply {
            start()
            mHandler = Handler(looper)
        }
        // The first run waits a full interval after the task starts rather than running
        // immediately.
        mHandler?.postDelayed({
            sync()
        }, getInterval())
        ImUtils.monitorUT(
            "ImSyncMonitor", TrackMap("selfAliId", selfAliId)
                .addMap("event", "syncTaskStart")
        )
    }

    fun sync() {
        lastRuntime = System.currentTimeMillis()
        val localLatestEventTime = ImEngine.withAliId(selfAliId).imConversationService.getLatestEventTime()
        // With no local event time, the conversation sync is skipped and only the next run is
        // scheduled.
        if (localLatestEventTime == 0L) {
            doNext()
            return
        }
        ImSyncConvManager(selfAliId, localLatestEventTime, mHandler)
            .start { result ->
                when (result.errorCode) {
                    ImSyncConvManager.ErrorCode.NO_ERROR -> {
                        // Messages of the returned conversations are fetched next; when that
                        // finishes, doNext decides whether another run is scheduled.
                        ImSyncMsgManager(selfAliId, result.cIds, result.localLatestMsgTime, mHandler).start {
                            doNext()
                        }
                    }
                    ImSyncConvManager.ErrorCode.TOKEN_EXPIRED -> {
                        process(Event.TOKEN_EXPIRED)
                    }
                    else -> {
                        process(Event.SERVER_ERROR)
                    }
                }
            }
    }

    companion object {
        /**
         * Keyed by selfAliId; entries are never removed, so each account keeps one manager for the
         * life of the process.
         */
        private val managerInstances: MutableMap<String, ImSyncManager> = LinkedHashMap()

        @Synchronized
        fun getSyncManager(selfAliId: String): ImSyncManager {
            return managerInstances.getOrPut(selfAliId) {
                ImSyncManager(selfAliId)
            }
        }
    }
}
