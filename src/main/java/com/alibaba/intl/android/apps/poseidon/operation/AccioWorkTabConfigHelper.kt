/*
 * Caches a remote Orange switch in a local preferences file so the tab check can be answered
 * synchronously. persistFromOrange registers a listener for the namespace; on each update a
 * background job reads the config value and writes it as a boolean, which isAccioWorkTabEnabled
 * later reads back. Until the first write the stored default is true.
 */
package com.alibaba.intl.android.apps.poseidon.operation

import android.nirvana.core.async.TaskFactory
import android.text.TextUtils
import com.alibaba.android.sourcingbase.SourcingBase
import com.taobao.orange.OrangeConfig
import unnamed.ExecutorRegistry
import unnamed.PreferenceHelper

object AccioWorkTabConfigHelper {
    private const val ORANGE_NAMESPACE = "accio_work_app"
    private const val ORANGE_KEY = "open_accio_work"
    private const val SP_CACHE_NAME = "accio_work_tab_cache"
    private const val KEY_TAB_ENABLED = "open_accio_work"
    private const val DEFAULT_VALUE = "true"

    @JvmStatic
    fun isAccioWorkTabEnabled(): Boolean {
        // With no application context yet, the tab counts as enabled, matching the unwritten-cache
        // default.
        val context = SourcingBase.getInstance().applicationContext ?: return true
        return PreferenceHelper.getBooleanFromFile(context, SP_CACHE_NAME, KEY_TAB_ENABLED, true)
    }

    @JvmStatic
    fun persistFromOrange() {
        OrangeConfig.getInstance().registerListener(arrayOf(ORANGE_NAMESPACE), { namespace, map ->
            if (TextUtils.equals(ORANGE_NAMESPACE, namespace)) {
                // The config read and preference write run on the default queue, not on the
                // listener's callback thread.
                TaskFactory.forJob { persistFromOrangeInner() }.runOn(ExecutorRegistry.getDefaultQueue())
            }
        }, false)
    }

    private fun persistFromOrangeInner() {
        val context = SourcingBase.getInstance().applicationContext ?: return
        // Only an explicit "false" disables the tab
        val enabled = "false" != OrangeConfig.getInstance().getConfig(ORANGE_NAMESPACE, ORANGE_KEY, DEFAULT_VALUE)
        PreferenceHelper.putBooleanInFile(context, SP_CACHE_NAME, KEY_TAB_ENABLED, enabled)
    }
}
