package unnamed

import android.content.Context

/** Route gates the home checks before presenting its own sheets. */
object ActiveShareRouteLatch {
    /** The mobile-bind gate comes before the login space selection wherever binding runs. */
    fun isMobileBindGateEnabled(context: Context?): Boolean = MobileBindFeature.isEnabled(context)
}
