package unnamed

import android.content.Context

/** Whether an account can bind a mobile number here: only where the bind feature runs. */
object MobileBindRegionChecker {
    fun canBind(context: Context?): Boolean = MobileBindFeature.isEnabled(context)
}
