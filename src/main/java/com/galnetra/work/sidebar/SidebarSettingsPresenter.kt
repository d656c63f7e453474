/*
 * Displays the sidebar settings UI hosted inside a given fragment activity.
 */
package com.galnetra.work.sidebar

import androidx.fragment.app.FragmentActivity

interface SidebarSettingsPresenter {
    fun show(activity: FragmentActivity)
}
