package unnamed

import android.app.Activity

/** Activity state checks shared by the work screens. */
object ActivityStateUtils {
    /** A missing, finishing or destroyed activity cannot host UI any more. */
    fun isUnavailable(activity: Activity?): Boolean =
        activity == null || activity.isFinishing || activity.isDestroyed
}
