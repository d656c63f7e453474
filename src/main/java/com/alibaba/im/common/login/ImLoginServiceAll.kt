/*
 * Wraps an ImLoginService and passes most calls straight through, but holds login back until the
 * DTImCore engine reports it has been created. login either registers an EngineInitListener whose
 * onSuccess calls loginInner, or calls loginInner at once if the engine already exists. loginInner
 * uses the loginCalled flag so that only the first call after each login invocation reaches the
 * wrapped service. That call runs as a TaskFactory job unless the loginAsyncEnabled config is
 * false. pendingListener and pendingCallback hold the single waiting listener and its callback, so
 * a repeated login replaces them rather than adding another.
 */
package com.alibaba.im.common.login

import android.alibaba.track.base.model.TrackFrom
import android.alibaba.track.base.model.TrackMap
import android.nirvana.core.async.TaskFactory

import com.alibaba.dingpaas.aim.AIMMessage
import com.alibaba.im.common.utils.OrangeCache
import com.alibaba.openatm.callback.AtmCallback
import com.alibaba.openatm.callback.ImCallback
import com.alibaba.openatm.callback.ImConnectionListener
import com.alibaba.openatm.callback.ImPushListener
import com.alibaba.openatm.model.ImMessage
import com.alibaba.openatm.openim.DTImCore
import com.alibaba.openatm.util.ImLog
import com.alibaba.openatm.util.ImUtils

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Delegates to the wrapped login service; login may be moved to a background task.
 */
class ImLoginServiceAll(private val loginService: ImLoginService): ImLoginService {

    override fun addDpsManagerListener(dpsMangerStatusListener: DPSMangerStatusListener?) {
        loginService.addDpsManagerListener(dpsMangerStatusListener)
    }

    override fun addLoginStatusChangeListener(listener: OnLoginStatusChangeListener?) {
        loginService.addLoginStatusChangeListener(listener)
    }

    /**
     * Kotlin property syntax here calls the wrapped service's Java-style getters, so each read is
     * delegated live and never stored.
     */
    override fun getAllLoginStatusChangeListeners(): List<OnLoginStatusChangeListener> {
        return loginService.allLoginStatusChangeListeners
    }

    override fun getConnectionErrorCode(): Int {
        return loginService.connectionErrorCode
    }

    override fun getDTImCore(): DTImCore {
        return loginService.dtImCore
    }

    override fun getHasSucceed(): Boolean {
        return loginService.hasSucceed
    }

    override fun getLoginFailInfo(): String {
        return loginService.loginFailInfo
    }

    override fun getLoginStatus(): ConnectionStatus {
        return loginService.loginStatus
    }
    override fun imLogout(callback: ImCallback<Boolean>?, trackFrom: TrackFrom?) {
        loginService.imLogout(callback, trackFrom)
    }

    override fun isKickOff(): Boolean {
        return loginService.isKickOff
    }

    override fun isLoggingIn(): Boolean {
        return loginService.isLoggingIn
    }

    override fun isLogin(): Boolean {
        return loginService.isLogin
    }

    /**
     * Delay login until engine init succeed.
     */
    override fun login(callback: AtmCallback<Boolean>?, trackFrom: TrackFrom?) {
        if (ImLog.debug()) {
            ImLog.dLogin(TAG, "login. aliId=${dtImCore.getAliId()},trackFrom=${trackFrom}")
        }
        // Resetting the flag lets exactly one loginInner call from this login round reach the
        // wrapped service.
        loginCalled.set(false)
        // A listener still waiting from an earlier call is replaced, so the latest callback is used.
        // A call without a callback keeps the waiting one's, as the wrapped service does.
        pendingListener?.let { DTImCore.removeEngineListener(it) }
        // For example, login(cb1) while the engine is down, then login(null), leaves one listener
        // waiting that will finish with cb1.
        val loginCallback = callback ?: pendingCallback
        val listener = object : DTImCore.EngineInitListener {
            override fun onFailure(errStr: String) {
            }

            override fun onSuccess() {
                // The listener removes itself first, so a later engine-success notification cannot
                // start another login through it.
                DTImCore.removeEngineListener(this)
                loginInner(loginCallback, trackFrom)
            }
        }
        // Stored so the next login call can unregister this listener before adding its own.
        pendingListener = listener
        pendingCallback = loginCallback
        DTImCore.addEngineListener(listener)

        // Engine already up: remove the listener added above and log in now.
        if (DTImCore.engineCreated()) {
            DTImCore.removeEngineListener(listener)
            loginInner(callback, trackFrom)
        } else {
            if (ImLog.debug()) {
                ImLog.dLogin(TAG, "IMLoginWaitEngineCreate.aliId=${dtImCore.getAliId()},trackFrom=${trackFrom}")
            }
            // A metric with selfId and trackFrom is recorded only on the waiting path.
            ImUtils.monitorUT(
                "IMLoginWaitEngineCreate", TrackMap("selfId", dtImCore.getAliId()).addMap(trackFrom)
            )
        }
        // This line is logged on every login call, whichever path was taken.
        ImLog.tlogLogin(TAG, "IMSDK_Channel_Initialized from=$trackFrom,selfId=${dtImCore.getAliId()}")
    }

    fun loginInner(callback: AtmCallback<Boolean>?, trackFrom: TrackFrom?) {
        // getAndSet returns the old value and sets true in one atomic step. The first caller sees
        // false and proceeds; any further call before the next login sees true and is only
        // reported.
        if (!loginCalled.getAndSet(true)) {
            val context = OrangeCache.load("ImSDKInitConfigs")
            // The flag defaults to true, so unless it is configured off, login returns at once and
            // the result arrives via the callback.
            if (context.getBoolean("loginAsyncEnabled", true)) {
                TaskFactory.forJob {
                    loginService.login(callback, trackFrom)
                }.execute()
            } else {
                loginService.login(callback, trackFrom)
            }
        } else {
            // A duplicate call is only reported as a metric; the wrapped login is not called
            // again.
            ImUtils.monitorUT(
                "IMLoginLoginCalledTwice", TrackMap("selfId", dtImCore.getAliId()).addMap(trackFrom)
            )
        }
    }

    override fun onMsgAdded(aimMessages: List<AIMMessage?>?) {
        loginService.onMsgAdded(aimMessages)
    }

    override fun reLogin() {
        loginService.reLogin()
    }

    override fun reLoginIfNeed() {
        loginService.reLoginIfNeed()
    }

    override fun registerConnectionListener(listener: ImConnectionListener?) {
        loginService.registerConnectionListener(listener)
    }

    override fun registerMessagePushListener(listener: ImPushListener<ImMessage>?) {
        loginService.registerMessagePushListener(listener)
    }

    override fun removeDpsManagerListener(dpsMangerStatusListener: DPSMangerStatusListener?) {
        loginService.removeDpsManagerListener(dpsMangerStatusListener)
    }

    override fun removeLoginStatusChangeListener(listener: OnLoginStatusChangeListener?) {
        loginService.removeLoginStatusChangeListener(listener)
    }

    override fun unregisterConnectionListener(listener: ImConnectionListener?) {
        loginService.unregisterConnectionListener(listener)
    }

    override fun unregisterMessagePushListener(listener: ImPushListener<ImMessage>?) {
        loginService.unregisterMessagePushListener(listener)
    }

    /**
     * Starts false and is reset only by login, so loginInner alone, without an earlier login,
     * still logs in once.
     */
    private val loginCalled: AtomicBoolean = AtomicBoolean(false)

    @Volatile
    private var pendingListener: DTImCore.EngineInitListener? = null

    @Volatile
    private var pendingCallback: AtmCallback<Boolean>? = null

    private val TAG = "LoginServiceAll"
}
