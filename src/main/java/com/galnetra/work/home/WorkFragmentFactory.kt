/*
 * Creates the home fragment; @JvmStatic makes it callable statically from Java.
 */
package com.galnetra.work.home

import androidx.fragment.app.Fragment
import kotlin.jvm.JvmStatic

object WorkFragmentFactory {
    @JvmStatic
    fun createHomeFragment(): Fragment {
        return AccioWorkFragment.newInstance()
    }
}
