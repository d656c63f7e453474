/*
 * Exposes two feature switches from the remote subscription namespace. The ack switch is read from
 * the remote config on every access. The usage-credit switch comes from a local preference file,
 * and network changes only update the persisted copy. Both switches count as enabled only when the
 * config string equals "true" exactly, so "TRUE" or "1" reads as disabled.
 */
package unnamed

import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.intl.android.orange.OrangePlatform
import com.taobao.orange.OrangeConfig
import com.taobao.orange.OrangeConfigListenerV1

/**
 * 读取 Orange "subscription" namespace 的开关配置。
 * 配置项：
 * - ack_enable: true=启用 Ack 机制，false=不启用（默认 true）
 * - enable_usage_credit: true=启用抵扣金功能，false=不启用（默认 true）
 */
object SubscriptionConfigHelper {
    private const val TAG = "SubscriptionConfigHelper"
    private const val ORANGE_NAMESPACE = "subscription"
    private const val ACK_ENABLED_KEY = "ack_enable"
    private const val USAGE_CREDIT_KEY = "enable_usage_credit"
    /**
     * Used both as the fallback value and as the only string counted as enabled.
     */
    private const val DEFAULT_TRUE = "true"
    private const val CACHE_USAGE_CREDIT_KEY = "cache_subscription_usage_credit_enabled"

    /**
     * 判断是否启用 Ack 机制（默认 true）。
     */
    @JvmStatic
    val isAckEnabled: Boolean
        get() = DEFAULT_TRUE == OrangeConfig.getInstance().getConfig(
            ORANGE_NAMESPACE,
            ACK_ENABLED_KEY,
            DEFAULT_TRUE
        )

    /**
     * 判断是否启用抵扣金功能（默认 true）。
     * 返回类加载时从本地缓存读取的值；远端配置变更只写入缓存，下次进程启动时生效。
     */
    @JvmStatic
    val isUsageCreditEnabled: Boolean
        get() = usageCreditEnabled

    /**
     * 是否启用抵扣金功能的进程内值，类加载时从 SP（AccioMember）读取，缺省为 true。
     */
    @Volatile
    private var usageCreditEnabled: Boolean = PreferenceHelper.getBooleanFromFile(
        SourcingBase.getInstance().getApplicationContext(),
        "AccioMember",
        CACHE_USAGE_CREDIT_KEY,
        true
    )

    /**
     * Orange 配置变更监听，在 init 中注册。
     */
    private val configListener = OrangeConfigListenerV1 { _, isFromNet ->
        onOrangeConfigChanged(isFromNet)
    }

    /**
     * Orange 配置变更回调：仅在 isFromNet 为 true 时把最新开关值持久化到 SP，
     * 当前进程的值不变，新值在下次进程启动时生效。
     */
    private fun onOrangeConfigChanged(isFromNet: Boolean) {
        if (isFromNet) {
            val enabled = DEFAULT_TRUE == OrangeConfig.getInstance().getConfig(
                ORANGE_NAMESPACE,
                USAGE_CREDIT_KEY,
                DEFAULT_TRUE
            )
            // 持久化新值，下次进程启动时读取生效
            PreferenceHelper.putBooleanInFile(
                SourcingBase.getInstance().getApplicationContext(),
                "AccioMember",
                CACHE_USAGE_CREDIT_KEY,
                enabled
            )
            DplLogger.logInfo(TAG, "Orange config updated (effective on next process) - Usage Credit enabled: $enabled")
        }
    }

    /**
     * Property initializers run in declaration order before this block. So configListener is
     * already assigned when it is registered, and usageCreditEnabled already holds its cached
     * value for the log.
     */
    init {
        DplLogger.logInfo(TAG, "Init from cache - Usage Credit enabled: $usageCreditEnabled")

        OrangePlatform.registerListener(ORANGE_NAMESPACE, configListener)
    }
}
