package unnamed

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.taobao.orange.OrangeConfig

/**
 * The texts of the first-ask payment guide bubble, from the subscription config group as JSON
 * {"body": "...", "buttonTitle": "..."}. No config, malformed JSON or a blank body gives null, and
 * no bubble is shown.
 */
class PaymentGuideConfigProvider {
    fun getConfig(): PaymentGuideConfig? {
        val raw = runCatching {
            OrangeConfig.getInstance().getConfig(CONFIG_GROUP, CONFIG_KEY, "")
        }.getOrNull()
        if (raw.isNullOrBlank()) return null
        val json = runCatching { JSON.parse(raw) as? JSONObject }.getOrNull() ?: return null
        val body = json.getString("body")?.takeIf { it.isNotBlank() } ?: return null
        return PaymentGuideConfig(body = body, buttonTitle = json.getString("buttonTitle").orEmpty())
    }

    private companion object {
        const val CONFIG_GROUP = "subscription"
        const val CONFIG_KEY = "payment_guide_bubble"
    }
}
