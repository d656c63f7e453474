package unnamed

import android.content.Context

/** Whether the home runs the mobile-bind flow (the login space selection waits for it when it does). */
object MobileBindSupport {
    fun isEnabled(context: Context?): Boolean = MobileBindFeature.isEnabled(context)
}
