/*
 * Initializes the Umeng SDK at most once per process, and only after the user has agreed to the
 * privacy terms. init first checks the stored consent flag through isPrivacyAgreed and returns
 * without marking anything when consent is missing. It then resolves a channel and calls
 * UMConfigure.preInit followed by init. The initialized flag is only read and written inside the
 * @Synchronized init, so repeated or concurrent calls after a success return READY without
 * touching the SDK again. Any Throwable during setup yields FAILED and leaves the flag false, so a
 * later call tries again.
 */
package com.galnetra.cn.android.app.umeng

import android.content.Context
import com.alibaba.intl.android.tc.util.TcChannelUtil
import com.umeng.commonsdk.UMConfigure
import unnamed.DplLogger
import unnamed.PreferenceHelper

/**
 * 友盟 SDK 初始化器。
 */
object UmengSdkInitializer {

    private const val TAG = "UmengSdkInitializer-log"

    private const val encryptedConfig =
        "sZ42rLuLCTWduE/l8hBwpMKOVnOwRmgTFMcRgV8AGjTzZkEk+D4ea/zxkEMMfozVuaRJAtNdTah/cvH1CyQS0UTx3tIWb+KYnXplj7YvPqsIYlTL9Ibwhp1Jc8qJ1XmyCd+qxCbxdGFBuRyLkJr4KdNsTT5b3+69kcetJx/5i1ynhrYr2K6Ry4A5WT+JC3TJ50Gh0HV2W1l6+H/Arj1Qo3tEqt3S38URjgENIlAhqMe+1hWBoAK84EfOogaLKYU6nvj4J5jWA3NpktL/zPDAI1q0YqGkf+UDzASGr6norLI8cJbXN66E2Q=="

    private const val encryptedConfigB =
        "qwvAxQ861gHyRbSEvNQLbwhFXrkuNugsJtRVjNCwryFnOOtiJAIum9r19NZNa9BpfS+8jAaf6Msl2oXGhO2bs3GeFqJt15AGNaZJOLr/pzKKC6HtevbBJ1I8TxdJMbgN7kjW6JOMyYNfZp54YC87i/8TX89ixE7cM9rlxHjDKz/A1g2zggyw6VvUr9ZgxWUJFuXu0EvKxvfooKE+qUZ5wPhkKKImK7BeynkB6Z8MqCZkh7VFHwp2ycKUICcTYxRXSOGQLb8wJ3nnG4O4ADb+7DIt4vqfEgM5BdJmtiGvCfD2t8d3XbvTuQ=="

    private const val UMENG_CHANNEL_KEY = "YOUR_UMENG_CHANNEL_KEY"

    /** 友盟 APP Key */
    private const val UMENG_APP_KEY = "YOUR_UMENG_APP_KEY"

    /** 是否已初始化 */
    private var initialized = false

    // =========================================================
    // 公开 API
    // =========================================================

    enum class InitResult {
        /** UMConfigure.init() 调用成功 */
        READY,
        /** 隐私同意缺失，SDK 已跳过 */
        PRIVACY_NOT_AGREED,
        /** SDK 初始化失败 */
        FAILED,
    }

    fun getUmengAppKey(): String = UMENG_APP_KEY

    fun getEncryptedConfigB(): String = encryptedConfigB

    /**
     * 同步初始化。
     * 线程安全，防重复调用；只有在隐私已同意的情况下才会执行真正的初始化。
     *
     * @param context 建议传入 Application Context
     * @return
     * - PRIVACY_NOT_AGREED:隐私同意缺失，本次跳过友盟初始化
     * - READY:UMConfigure.init 调用成功
     * - FAILED:SDK 初始化失败
     */
    @Synchronized
    fun init(context: Context): InitResult {
        // Both SDK calls below receive this application context rather than whatever context the
        // caller passed in.
        val appContext = context.applicationContext
        // 隐私未同意时直接返回，不标记为已初始化
        if (!isPrivacyAgreed(appContext)) return InitResult.PRIVACY_NOT_AGREED
        // 已成功初始化后直接返回
        if (initialized) return InitResult.READY
        // The catch covers Errors as well as Exceptions. Because initialized is set only at the
        // end of the block, a failure here never marks the SDK as ready.
        return try {
            // 渠道读取失败或为空时使用默认渠道
            val channel = runCatching {
                // runCatching turns a throwing lookup into null, and orEmpty with ifEmpty maps
                // both null and an empty string to the fixed default channel.
                TcChannelUtil.getCacheChannel(appContext)
            }.getOrNull().orEmpty().ifEmpty { "10000007134959200" }
            // preInit runs before init, and both receive the same app key and channel.
            UMConfigure.preInit(appContext, getUmengAppKey(), channel)
            UMConfigure.init(appContext, getUmengAppKey(), channel, UMConfigure.DEVICE_TYPE_PHONE, null)
            // This is set only after both SDK calls return without throwing.
            initialized = true
            InitResult.READY
        } catch (t: Throwable) {
            // 兜底捕获所有 Throwable
            DplLogger.logDebug(TAG, "init failed: ${t.javaClass.simpleName}")
            InitResult.FAILED
        }
    }

    // =========================================================
    // 隐私同意检查
    // =========================================================

    /**
     * 读取 KEY_IS_AGREE_PRIVACY，读取失败时视为未同意。
     */
    fun isPrivacyAgreed(context: Context): Boolean = runCatching {
        // Any exception while reading preferences becomes false, so a read failure counts as not
        // agreed and init returns PRIVACY_NOT_AGREED.
        PreferenceHelper.getBoolean2(context, "KEY_IS_AGREE_PRIVACY", false)
    }.getOrDefault(false)

}
