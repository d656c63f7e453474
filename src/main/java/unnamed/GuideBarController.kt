/*
 * Controls the notification guide bar in an activity's layout. bindViews must run first to find
 * the bar and wire its buttons; until then, or after release clears the reference,
 * updateVisibility does nothing.
 */
package unnamed

import android.app.Activity
import android.view.View
import android.widget.ImageView

import com.galnetra.android.app.R

class GuideBarController(
    private val activity: Activity,
    private val isDialogShowing: () -> Boolean,
    private val isSuppressedByOtherBanner: () -> Boolean
) {
    var guideBar: View? = null

    fun bindViews() {
        val bar = activity.findViewById<View>(R.id.work_notification_guide_bar) ?: return
        guideBar = bar
        bar.findViewById<ImageView>(R.id.work_notification_guide_bar_close)?.setOnClickListener {
            NotificationGuideManager.onGuideClosed(activity)
            bar.visibility = View.GONE
        }
        bar.findViewById<View>(R.id.work_notification_guide_bar_notify)?.setOnClickListener {
            NotificationGuideManager.onGuideNotifyClicked(activity)
        }
    }

    fun updateVisibility() {
        // The bar shows only when no other banner or dialog is up and the guide manager allows it.
        guideBar?.visibility = if (!isSuppressedByOtherBanner() && !isDialogShowing() && NotificationGuideManager.shouldShowGuide(activity)) View.VISIBLE else View.GONE
    }

    fun release() {
        guideBar = null
    }
}
