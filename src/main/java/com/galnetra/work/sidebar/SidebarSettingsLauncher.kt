/*
 * Opens settings or notifications from a context that may be null; the activity variant delegates
 * to openSettings by default.
 */
package com.galnetra.work.sidebar

import android.content.Context
import androidx.fragment.app.FragmentActivity

interface SidebarSettingsLauncher {
    fun openSettings(context: Context?)

    fun openSettingsIn(activity: FragmentActivity) {
        openSettings(activity)
    }

    fun openNotifications(context: Context?)
}
