/*
 * Pairs a display text with a tone; visible only inside this module.
 */
package unnamed

import com.galnetra.work.home.dialog.WorkEnvironmentDebugTone

internal data class WorkEnvironmentDebugStatus(
    val text: String,
    val tone: WorkEnvironmentDebugTone,
)
