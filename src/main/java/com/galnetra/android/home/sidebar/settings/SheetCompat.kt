package com.galnetra.android.home.sidebar.settings

import android.view.View
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/*
 * Two members the settings sheet calls that the library versions this build can take (fragment
 * 1.3.6, material 1.4.0: the newest whose resources pass aapt 1) do not have yet; they behave as
 * the later versions' members do.
 */

/** Dismisses the dialog and removes the fragment at once, not on a later frame. */
internal fun DialogFragment.dismissNow() {
    val fragmentManager = parentFragmentManager
    dismissAllowingStateLoss()
    fragmentManager.executePendingTransactions()
}

private val maxHeights = WeakHashMap<BottomSheetBehavior<*>, Int>()
private val maxHeightListeners = WeakHashMap<View, View.OnLayoutChangeListener>()

/** The tallest the sheet may be laid out; a taller sheet is cut to it. */
internal var BottomSheetBehavior<*>.maxHeight: Int
    get() = maxHeights[this] ?: -1
    set(value) {
        maxHeights[this] = value
        val field = BottomSheetBehavior::class.java.getDeclaredField("viewRef").apply { isAccessible = true }
        val sheet = (field.get(this) as? WeakReference<*>)?.get() as? View ?: return
        val listener = View.OnLayoutChangeListener { v, _, top, _, bottom, _, _, _, _ ->
            if (bottom - top > value) {
                v.layoutParams = v.layoutParams.apply { height = value }
            }
        }
        maxHeightListeners.put(sheet, listener)?.let { sheet.removeOnLayoutChangeListener(it) }
        sheet.addOnLayoutChangeListener(listener)
    }
