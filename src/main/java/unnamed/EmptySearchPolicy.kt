package unnamed

import com.galnetra.work.home.dialog.WorkEnvironmentDeviceRenderState

/**
 * Decides whether the empty search state should be rendered.
 */
object EmptySearchPolicy {
    /**
     * Shown only in the SearchingEmpty state with no devices, so any found device hides it.
     */
    fun shouldShowSearchingEmpty(
        currentState: WorkEnvironmentDeviceRenderState,
        hasDevices: Boolean,
    ): Boolean =
        currentState == WorkEnvironmentDeviceRenderState.SearchingEmpty && !hasDevices
}
