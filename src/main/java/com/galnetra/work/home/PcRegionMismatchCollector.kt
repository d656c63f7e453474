/*
 * Shows an alert for an emitted region mismatch only if several checks pass. The fragment must be
 * added and visible. No dialog, environment panel or sidebar may already be covering it, and the
 * mismatch must ask to be presented. The dialog is stored on the fragment and cleared on dismiss,
 * so a second one is not stacked on top.
 */
package com.galnetra.work.home

import androidx.appcompat.app.AlertDialog
import com.galnetra.android.app.R
import com.galnetra.work.runtime.AccioWorkRuntime
import kotlinx.coroutines.flow.FlowCollector
import unnamed.SidebarManager

internal class PcRegionMismatchCollector(
    private val fragment: AccioWorkFragment,
) : FlowCollector<AccioWorkRuntime.PcRegionMismatch> {
    override suspend fun emit(value: AccioWorkRuntime.PcRegionMismatch) {
        if (!fragment.isAdded) return
        val dialog = fragment.pcRegionMismatchDialog
        if (dialog != null && dialog.isShowing) return
        // A null host visibility does not block the alert; only an explicit false does.
        if (!fragment.isResumed || fragment.isHidden || fragment.isHomeVisibleByHost == false) return
        val controller = fragment.environmentController
        if (controller != null && controller.isShowing()) return
        if (SidebarManager.isSidebarOpen(fragment.requireActivity())) return
        if (!value.shouldPresentAlert) return
        fragment.pcRegionMismatchDialog = AlertDialog.Builder(fragment.requireContext())
            .setTitle(R.string.work_pc_region_mismatch_title)
            .setMessage(value.message)
            .setPositiveButton(R.string.work_ok, null)
            .setOnDismissListener { fragment.pcRegionMismatchDialog = null }
            .show()
    }
}
