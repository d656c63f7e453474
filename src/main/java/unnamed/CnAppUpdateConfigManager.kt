/*
 * Keeps the last CnAppUpdateConfig parsed from the Orange remote-config entry under CONFIG_KEY.
 * registerListener subscribes once and reads the entry right away. Later pushes for that namespace
 * go through onConfigUpdate, which reads it again. getConfig makes sure the subscription exists,
 * then returns the cached config or reads directly.
 */
package unnamed

import android.text.TextUtils
import com.galnetra.android.home.settings.appupdate.sdk.orange.CnAppUpdateConfig
import com.alibaba.fastjson.JSON
import com.taobao.orange.OrangeConfig

/**
 * CN 升级配置管理器
 *
 * 监听 Orange 国内版配置变化，缓存 CnAppUpdateConfig。
 */
object CnAppUpdateConfigManager {

    private const val TAG = "CnAppUpdateConfig"
    private const val CONFIG_KEY = "accio_update_config"

    @Volatile
    private var cachedConfig: CnAppUpdateConfig? = null

    @Volatile
    private var listening: Boolean = false

    @Synchronized
    fun registerListener() {
        // The flag is set before subscribing, so a failed subscription is not retried on later
        // calls. @Synchronized stops two first calls from subscribing twice.
        if (listening) return
        listening = true
        try {
            OrangeConfig.getInstance().registerListener(
                arrayOf(CONFIG_KEY),
                { namespace, configs ->
                    onConfigUpdate(namespace, configs)
                },
                true
            )
        } catch (t: Throwable) {
            Logger5.error(TAG, "registerListener error: ${t.message}")
        }

        // 首次订阅：主动读一次
        loadFromOrange()
    }

    fun onConfigUpdate(namespace: String?, configs: Map<String?, String?>?) {
        if (CONFIG_KEY != namespace) return
        val cfg = loadFromOrange()
        Logger5.info(TAG, "onConfigUpdate refreshed, config=${cfg != null}")
    }

    fun getConfig(): CnAppUpdateConfig? {
        registerListener()
        return cachedConfig ?: loadFromOrange()
    }

    private fun loadFromOrange(): CnAppUpdateConfig? {
        return try {
            val json = OrangeConfig.getInstance().getCustomConfig(CONFIG_KEY, "")
            if (TextUtils.isEmpty(json)) {
                Logger5.info(TAG, "loadFromOrange empty json")
                return null
            }
            val config = JSON.parseObject(json, CnAppUpdateConfig::class.java)
            if (config != null) {
                // Only a non-null parse replaces the cache. Empty JSON or a parse error returns
                // null but keeps the previous config, which getConfig goes on returning.
                cachedConfig = config
            }
            Logger5.info(TAG, "loadFromOrange parsed, configVersion=${config?.configVersion ?: -1}")
            config
        } catch (t: Throwable) {
            Logger5.error(TAG, "loadFromOrange parse error: ${t.message}")
            null
        }
    }
}
