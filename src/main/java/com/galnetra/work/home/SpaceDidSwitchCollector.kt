/*
 * After a space switch, re-renders the header button from its last recorded state. Then, for VPS
 * links only, it shows a short toast naming the followed team. The toast also needs a started view
 * lifecycle and a non-null context, and the toast library is initialized on demand.
 */
package com.galnetra.work.home

import android.app.Application
import androidx.lifecycle.Lifecycle
import com.galnetra.android.app.R
import com.galnetra.work.sdk.aichat.remote.model.AccioWorkSpaceVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import kotlinx.coroutines.flow.FlowCollector
import unnamed.AccioDPLToast

internal class SpaceDidSwitchCollector(
    private val fragment: AccioWorkFragment,
) : FlowCollector<AccioWorkSpaceVO> {
    override suspend fun emit(value: AccioWorkSpaceVO) {
        val vo = value
        if (!fragment.isAdded) return
        fragment.lastHeaderButtonState?.let { fragment.renderHeaderButton(it) }
        // The toast is only shown for VPS while the view is at least started.
        if (fragment.viewModel.linkType.value != RcLinkType.VPS) return
        if (!fragment.viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        val ctx = fragment.context ?: return
        // Initialization is skipped when the application context is not an Application.
        if (!AccioDPLToast.isInitialized()) {
            (ctx.applicationContext as? Application)?.let { application ->
                AccioDPLToast.initWithApplication(application)
            }
        }
        // A space with no team name is labeled with the personal-space string.
        val team = vo.teamName ?: ctx.getString(R.string.work_space_personal_label)
        AccioDPLToast.showShort(ctx.getString(R.string.work_space_vps_followed, team))
    }
}
