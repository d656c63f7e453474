/*
 * Decides whether the AIGC label may be shown: only in the CN app runtime and only when remote
 * config does not switch it off.
 */
package unnamed

import com.alibaba.android.sourcingbase.SourcingBase
import com.taobao.orange.OrangeConfig

object AigcLabelConfig {
    private const val CONFIG_GROUP = "accio_work_config"
    private const val CONFIG_KEY_AIGC_LABEL_ENABLE = "aigc_label_enable"
    private const val DEFAULT_FALSE = "false"

    fun isAigcLabelAllowed(): Boolean {
        return SourcingBase.getInstance().runtimeContext.isAccioCnApp &&
            isAigcLabelEnabledByConfig()
    }

    fun isAigcLabelEnabledByConfig(): Boolean {
        return runCatching {
            val configValue = OrangeConfig.getInstance().getConfig(
                CONFIG_GROUP,
                CONFIG_KEY_AIGC_LABEL_ENABLE,
                "true"
            )
            // Only the exact string "false" disables it; "False", any other value, or a thrown
            // error leaves it enabled.
            DEFAULT_FALSE != configValue
        }.getOrDefault(true)
    }
}
