/*
 * Tracks whether the app is in the foreground by counting started activities through Application
 * activity lifecycle callbacks, and tells registered listeners about each switch.
 * registerLifecycleCallbacks must be called for any tracking to happen. Until then inForeground
 * stays false and both durations read 0. The first start moves the count from 0 to 1 and records a
 * foreground timestamp, and the stop that brings it back to 0 records a background timestamp.
 * Listeners sit in a lock-guarded list and are notified from a snapshot copy.
 */
package com.galnetra.android.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.alibaba.android.sourcingbase.SourcingBase

/**
 * 应用前后台状态管理器
 * 使用 Activity 生命周期监听方式
 */
object AppStateManager {
    // 前后台状态标志
    @Volatile
    private var inForeground = false

    // 应用进入前台的时间戳
    private var foregroundTimestamp: Long = 0

    // 应用进入后台的时间戳
    private var backgroundTimestamp: Long = 0

    // 统计活跃的 Activity 数量
    private var activeCount = 0

    private const val TAG = "AppStateManager"

    // 应用生命周期监听器列表
    private val listeners = mutableListOf<AppStateListener>()

    // Activity 生命周期监听器
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

    /**
     * 判断当前是否在前台（UI可见）
     * @return true表示应用在前台，false表示在后台
     */
    fun isInForeground(): Boolean = inForeground

    /**
     * 获取应用当前在前台的持续时间
     * @return 时长（毫秒），如果不在前台则返回0
     */
    @JvmStatic
    fun getForegroundDuration(): Long {
        // A zero timestamp means there has been no foreground entry yet. Otherwise this is elapsed
        // time: entering at 10_000 ms and asking at 13_500 ms gives 3_500.
        return if (inForeground && foregroundTimestamp != 0L) {
            System.currentTimeMillis() - foregroundTimestamp
        } else {
            0
        }
    }

    /**
     * 获取应用当前在后台的持续时间
     * @return 时长（毫秒），如果在前台则返回0
     */
    @JvmStatic
    fun getBackgroundDuration(): Long {
        return if (!inForeground && backgroundTimestamp != 0L) {
            System.currentTimeMillis() - backgroundTimestamp
        } else {
            0
        }
    }

    /**
     * 注册应用生命周期监听器
     * @param listener 监听器
     */
    @JvmStatic
    fun addListener(listener: AppStateListener) {
        synchronized(listeners) {
            // Adding a listener that is already present is ignored, so each listener is called at
            // most once per event.
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        }
    }

    /**
     * 注册 Activity 生命周期监听器
     */
    @JvmStatic
    fun registerLifecycleCallbacks() {
        // Only the first call installs callbacks. If a second set were registered, every start and
        // stop would move the shared counter twice.
        if (lifecycleCallbacks != null) return // 已经注册

        lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            
            override fun onActivityStarted(activity: Activity) {
                // Counting starts rather than resumes keeps the count above zero while switching
                // between the app's own activities, because the next activity starts before the
                // previous one stops.
                activeCount++
                if (activeCount == 1) {
                    // 从后台切换到前台
                    onEnterForeground()
                }
            }
            
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            
            override fun onActivityStopped(activity: Activity) {
                activeCount--
                if (activeCount <= 0) {
                    activeCount = 0 // 防止负数
                    // 从前台切换到后台
                    onEnterBackground()
                }
            }
            
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }

        // Registers on the application context obtained from SourcingBase.
        SourcingBase.getInstance().applicationContext.registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    /**
     * 取消注册应用生命周期监听器
     * @param listener 监听器
     */
    @JvmStatic
    fun removeListener(listener: AppStateListener) {
        synchronized(listeners) {
            listeners.remove(listener)
        }
    }

    private fun onEnterForeground() {
        // Before any background entry backgroundTimestamp is 0, so listeners receive 0. For
        // example, going to the background at 20_000 ms and returning at 50_000 ms reports 30_000.
        val now = System.currentTimeMillis()
        // 记录后台持续时长（如果应用曾经进入过后台）
        val backgroundDuration = if (backgroundTimestamp > 0) now - backgroundTimestamp else 0L
        // 更新状态
        foregroundTimestamp = now
        inForeground = true
        // 通知所有监听器应用进入前台
        notifyForegroundListeners(backgroundDuration)
    }

    private fun onEnterBackground() {
        backgroundTimestamp = System.currentTimeMillis()
        inForeground = false
        // 通知所有监听器应用进入后台
        notifyBackgroundListeners()
    }

    private fun notifyForegroundListeners(backgroundDuration: Long) {
        synchronized(listeners) {
            // Iterating a copy lets a listener add or remove listeners during its callback. The
            // lock is held for the whole loop, and each exception is caught so the remaining
            // listeners are still notified.
            listeners.toList().forEach { listener ->
                try {
                    listener.onAppEnterForeground(backgroundDuration)
                } catch (e: Exception) {
                    @Suppress("UNUSED_EXPRESSION")
                    e.message
                }
            }
        }
    }

    private fun notifyBackgroundListeners() {
        synchronized(listeners) {
            // Uses the same snapshot and per-listener catch as the foreground path.
            listeners.toList().forEach { listener ->
                try {
                    listener.onAppEnterBackground()
                } catch (e: Exception) {
                    @Suppress("UNUSED_EXPRESSION")
                    e.message
                }
            }
        }
    }

    /**
     * 应用生命周期监听器接口
     */
    interface AppStateListener {

        /**
         * 应用进入前台，从后台返回
         * 当用户从后台返回到前台时回调
         */
        fun onAppEnterForeground(backgroundDuration: Long)

        /**
         * 应用进入后台
         * 当用户切换到后台或切换到其他应用时回调
         */
        fun onAppEnterBackground()
    }
}
