/*
 * Keeps the boolean switches of one Orange namespace in memory and in a per-namespace preference
 * file, so they can be read before a fresh config arrives. load returns one shared cache per
 * namespace. Its constructor registers an update listener that converts each numeric value into a
 * boolean through ImAbUtils.enablePercentUnrelated and writes it to both the map and the file.
 * getBoolean serves from the map, falling back to the file and then to the default, and remembers
 * what it read.
 */
package com.alibaba.im.common.utils

import android.text.TextUtils
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.intl.android.orange.OrangePlatform
import com.alibaba.openatm.util.ImAbUtils
import com.taobao.orange.OrangeConfig
import com.taobao.orange.OrangeConfigListenerV1
import unnamed.PreferenceHelper

/**
 * 一个命名空间的cache
 */
class OrangeCache private constructor(private val nameSpace: String) {

    companion object {

        /**
         * One entry per namespace for the process lifetime, so the update listener is registered
         * once per namespace.
         */
        private val nameSpaceMap: MutableMap<String, OrangeCache> = LinkedHashMap()

        @JvmStatic
        fun load(nameSpace: String): OrangeCache {
            return nameSpaceMap.getOrPut(nameSpace) {
                OrangeCache(nameSpace)
            }
        }

    }

    private val cacheFileName: String = "localeCacheForOrange_$nameSpace"

    private val configMap: MutableMap<String, Boolean> = mutableMapOf()

    init {
        OrangePlatform.registerListener(nameSpace, object : OrangeConfigListenerV1 {
            override fun onConfigUpdate(namespace: String, ignored: Boolean) {
                // Updates for other namespaces are ignored.
                if (nameSpace != namespace) {
                    return
                }
                updateConfig()
            }
        })
    }

    private fun updateConfig() {
        val newConfig = OrangeConfig.getInstance().getConfigs(nameSpace)
        if (newConfig.isNullOrEmpty()) {
            return
        }
        val editor = PreferenceHelper.getEditorForFile(
            SourcingBase.getInstance().applicationContext, cacheFileName
        )
        newConfig.forEach { (configGroup, value) ->
            if (!TextUtils.isEmpty(value) && TextUtils.isDigitsOnly(value)) {
                val newValue = ImAbUtils.enablePercentUnrelated(nameSpace, configGroup, value.toInt())
                configMap[configGroup] = newValue
                editor?.putBoolean(configGroup, newValue)
            }
        }
        editor?.apply()
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        // The first value read is cached, including a default, so a later call with a different
        // default returns the earlier result until an update rewrites the key.
        return configMap.getOrPut(key) {
            PreferenceHelper.getBooleanFromFile(
                SourcingBase.getInstance().applicationContext, cacheFileName, key, defaultValue
            )
        }
    }
}
