package unnamed

import android.app.Activity
import com.alibaba.intl.android.notification.NotificationUtil

/**
 * The chat page's notification guide bar, on the app's notification guide rules: it shows while
 * system or app notifications are off and the guide is not resting after being closed.
 */
object NotificationGuideManager {
    /** Days the guide rests after the user closes it, as after the guide dialog was shown. */
    private const val CLOSE_REST_DAYS = 3

    fun shouldShowGuide(activity: Activity): Boolean =
        !NotificationUtil.isSystemNotificationCheckSleeping(activity) &&
            NotificationUtil.shouldShowGuide(activity) != NotificationUtil.NOT_SHOW_GUIDE

    fun onGuideClosed(activity: Activity) {
        NotificationUtil.systemNotificationCheckSleepingTillDaysOffset(activity, CLOSE_REST_DAYS)
    }

    fun onGuideNotifyClicked(activity: Activity) {
        NotificationUtil.goSystemNotificationPermissionActivity(activity)
    }
}
