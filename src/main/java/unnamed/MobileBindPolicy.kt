package unnamed

import android.content.Context

/**
 * Other home prompts (e.g. the daily credits banner) hold back while the mobile-bind prompt may
 * still claim the screen, which is whenever the bind feature runs.
 */
object MobileBindPolicy {
    fun isPromptSuppressed(context: Context?): Boolean = MobileBindFeature.isEnabled(context)
}
