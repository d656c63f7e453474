/*
 * Decides whether the sidebar offers a video tutorial entry and lets the UI observe when that
 * decision may change. The URL comes from Orange config, falling back to a fixed URL only in the
 * CN app. The opened flag persists in private SharedPreferences and is mirrored by a lazily built
 * StateFlow. markOpened updates both, and observeChanges emits when the flag or the config
 * namespace changes.
 */
package com.galnetra.work.sidebar

import android.content.Context
import android.content.SharedPreferences
import com.alibaba.android.sourcingbase.SourcingBase
import com.taobao.orange.OrangeConfig
import com.taobao.orange.OrangeConfigListenerV1
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

object SidebarVideoTutorials {
    const val TUTORIAL_URL = "https://www.tutorials.example/work/tutorial"

    const val KEY_OPENED = "video_tutorials_opened"
    const val CONFIG_NAME = "accio_video_tutorials_config"

    /**
     * Lazy, so preferences and the application context are touched only on first use.
     */
    private val prefsDelegate = lazy { createPrefs() }

    private val openedStateDelegate = lazy { createOpenedState() }

    /**
     * Seeded from preferences once; afterwards only markOpened changes it, keeping the flow and
     * preferences in step.
     */
    private fun createOpenedState(): MutableStateFlow<Boolean> =
        MutableStateFlow(getPrefs().getBoolean(KEY_OPENED, false))

    private fun createPrefs(): SharedPreferences =
        SourcingBase.getInstance().applicationContext.getSharedPreferences(
            "accio_work_sidebar_tutorials",
            Context.MODE_PRIVATE,
        )

    fun shouldShowTutorial(): Boolean = hasTutorialUrl() && !getOpenedState().value

    fun getTutorialUrl(): String? {
        // Outside the CN app the default is empty, so the tutorial stays hidden unless config
        // supplies a URL.
        val defaultUrl = if (SourcingBase.getInstance().runtimeContext.isAccioCnApp) TUTORIAL_URL else ""
        val configuredUrl =
            runCatching {
                OrangeConfig.getInstance().getConfig(CONFIG_NAME, "url", defaultUrl)
            }.getOrNull()
        // A failed config read falls back to the default, and a blank or whitespace-only result
        // becomes null.
        return (configuredUrl ?: defaultUrl).trim().takeIf { it.isNotEmpty() }
    }

    fun hasTutorialUrl(): Boolean = getTutorialUrl() != null

    fun markOpened() {
        // Returns early when there is no URL or the flag is already set, so repeated calls write
        // preferences at most once.
        if (!hasTutorialUrl() || getOpenedState().value) return
        getPrefs().edit().putBoolean(KEY_OPENED, true).apply()
        getOpenedState().value = true
    }

    fun observeChanges(): Flow<Unit> {
        val configChanges =
            callbackFlow {
                val listener =
                    OrangeConfigListenerV1 { _, _ ->
                        trySend(Unit)
                    }
                OrangeConfig.getInstance().registerListener(arrayOf(CONFIG_NAME), listener)
                // Emits at once so collectors recompute immediately instead of waiting for the
                // first config update.
                trySend(Unit)
                awaitClose {
                    OrangeConfig.getInstance().unregisterListener(arrayOf(CONFIG_NAME), listener)
                }
            }
        // Both sources are reduced to Unit, since collectors re-read state through the getters
        // instead of using emitted values.
        return merge(getOpenedState().map { }, configChanges)
    }

    private fun getOpenedState(): MutableStateFlow<Boolean> = openedStateDelegate.value

    private fun getPrefs(): SharedPreferences = prefsDelegate.value
}
