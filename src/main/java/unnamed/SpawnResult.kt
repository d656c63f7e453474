/*
 * Holds a spawned task's outcome and derives a status, a display label and rendered markdown from
 * its raw fields. getSpawnStatus checks the raw status strings first and only then looks for a
 * paused marker in the result text. getStatusLabel builds on that status and then checks the
 * completion and cancellation strings. The markdown is rendered lazily, at most once per instance,
 * and the result is kept.
 */
package unnamed

import android.content.Context
import android.text.Spanned
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.tools.sessionsspawn.SpawnStatus

data class SpawnResult(
    val taskId: String?,
    val status: String?,
    val toolChain: List<String>,
    val toolTrace: List<TraceEntry>,
    val taskResult: String?,
) {
    private val resultText: Lazy<Spanned?> = lazy { renderResult(this) }

    fun isPaused(): Boolean {
        // A null result counts as not paused, and both the bold and the plain form of the marker
        // match.
        val result = taskResult ?: return false
        return result.contains("**Status**: Paused") ||
            result.contains("Status: Paused")
    }

    /**
     * Failure and timeout strings win over a paused marker, so status "timeout" with a paused
     * result gives TIMEOUT. Any unmatched status, including null, gives SUCCESS.
     */
    fun getSpawnStatus(): SpawnStatus = when {
        status == "failed" || status == "errored" || status == "subagent:errored" ->
            SpawnStatus.FAILED
        status == "timeout" || status == "timed_out" || status == "subagent:timed_out" ->
            SpawnStatus.TIMEOUT
        isPaused() -> SpawnStatus.PAUSED
        else -> SpawnStatus.SUCCESS
    }

    fun getRenderedResult(): Spanned? = resultText.value

    fun getStatusLabel(context: Context): String {
        return when {
            getSpawnStatus() == SpawnStatus.FAILED -> context.getString(R.string.work_status_failed)
            getSpawnStatus() == SpawnStatus.TIMEOUT -> context.getString(R.string.work_status_timeout)
            getSpawnStatus() == SpawnStatus.PAUSED -> context.getString(R.string.work_task_status_paused)
            // This branch is reached only when the task is not failed, timed out or paused. So
            // "completed" with a paused marker still shows the paused label.
            status == "completed" || status == "subagent:completed" ->
                context.getString(R.string.work_task_status_completed)
            status == "subagent:cancelled" -> context.getString(R.string.work_status_cancelled)
            // An unknown non-empty status is shown as it is, and a null or empty status gives an
            // empty label.
            !status.isNullOrEmpty() -> status
            else -> ""
        }
    }

    companion object {
        private fun renderResult(spawnResult: SpawnResult): Spanned? {
            val result = spawnResult.taskResult
            // A null or empty result renders to null instead of an empty span.
            if (result.isNullOrEmpty()) return null
            return MarkdownRenderer.fromMarkdown2(
                result,
                DefaultMarkdownStyleBuilder(),
                MarkdownSpacing(),
            )
        }
    }
}
