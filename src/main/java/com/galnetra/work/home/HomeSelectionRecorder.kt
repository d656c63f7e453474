package com.galnetra.work.home

import android.content.Context

/** Remembers, per user and link scope ("vps", "pc:<id>"), the device key the home screen works on. */
class HomeSelectionRecorder(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("accio_work_home_selection", Context.MODE_PRIVATE)

    /** A null key clears the entry; nothing is kept without a signed-in user. */
    fun record(userId: String?, scopeKey: String, stableKey: String?) {
        if (userId.isNullOrBlank()) return
        val key = "${userId.length}.$userId.$scopeKey"
        prefs.edit().apply { if (stableKey == null) remove(key) else putString(key, stableKey) }.apply()
    }

    fun selected(userId: String?, scopeKey: String): String? {
        if (userId.isNullOrBlank()) return null
        return prefs.getString("${userId.length}.$userId.$scopeKey", null)
    }
}
