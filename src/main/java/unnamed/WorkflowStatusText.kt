/*
 * Maps workflow status keys to localized strings fetched through AccioWorkRuntime and falls back
 * to the raw key for anything unmapped.
 */
package unnamed

import com.galnetra.android.app.R
import com.galnetra.work.runtime.AccioWorkRuntime

internal object WorkflowStatusText {
    fun localizeStatus(key: String): String {
        // Keys must match exactly and case-sensitively, and they mix snake_case such as
        // waiting_materials with camelCase such as completedWithToolFailures. For example,
        // "Running" or an empty key comes back unchanged, so an unmapped status reaches the screen
        // as its raw key.
        return when (key) {
            "waiting" -> AccioWorkRuntime.getLocalizedString(R.string.work_workflow_waiting)
            "waiting_materials" -> AccioWorkRuntime.getLocalizedString(R.string.work_workflow_waiting_materials)
            "waiting_external" -> AccioWorkRuntime.getLocalizedString(R.string.work_workflow_waiting_external)
            "pending_resume" -> AccioWorkRuntime.getLocalizedString(R.string.work_workflow_pending_resume)
            "running" -> AccioWorkRuntime.getLocalizedString(R.string.work_workflow_running)
            "completedWithToolFailures" -> AccioWorkRuntime.getLocalizedString(R.string.work_workflow_completedWithToolFailures)
            "executionEnded" -> AccioWorkRuntime.getLocalizedString(R.string.work_workflow_executionEnded)
            "executionFailedHint" -> AccioWorkRuntime.getLocalizedString(R.string.work_workflow_executionFailedHint)
            "failed" -> AccioWorkRuntime.getLocalizedString(R.string.work_workflow_failed)
            "cancelled" -> AccioWorkRuntime.getLocalizedString(R.string.work_workflow_cancelled)
            "interrupted" -> AccioWorkRuntime.getLocalizedString(R.string.work_workflow_interrupted)
            else -> key
        }
    }
}
