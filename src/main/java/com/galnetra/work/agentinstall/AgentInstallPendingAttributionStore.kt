package com.galnetra.work.agentinstall

import android.content.Context
import unnamed.AgentInstallAttribution

/**
 * The attribution an agent-install flow is still working on (its offer not yet answered), kept in
 * SharedPreferences so a flow that waits for sign-in can pick it up again. The flow clears it once
 * the offer query settles.
 */
internal class AgentInstallPendingAttributionStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun save(attribution: AgentInstallAttribution) {
        prefs.edit()
            .putString(KEY_SRC, attribution.src)
            .putBoolean(KEY_NEED_LOGIN, attribution.needlogin)
            .putBoolean(KEY_FALLBACK, attribution.fallback)
            .apply()
    }

    fun load(): AgentInstallAttribution? {
        val src = prefs.getString(KEY_SRC, null)?.takeIf { it.isNotBlank() } ?: return null
        return AgentInstallAttribution(
            src = src,
            needlogin = prefs.getBoolean(KEY_NEED_LOGIN, false),
            fallback = prefs.getBoolean(KEY_FALLBACK, false),
        )
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val PREFS_NAME = "accio_agent_install_pending_attr"
        const val KEY_SRC = "src"
        const val KEY_NEED_LOGIN = "needlogin"
        const val KEY_FALLBACK = "fallback"
    }
}
