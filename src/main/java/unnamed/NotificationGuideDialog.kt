package unnamed

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.alibaba.intl.android.notification.NotificationUtil

/**
 * The chat screen's "turn on notifications" prompt. While a reply is being generated the prompt is
 * scheduled; after a short wait the app's notification guide decides (permission state, how often
 * it was shown, sleep period) whether to show its dialog. onStateChanged runs whenever the dialog
 * may have appeared or gone, so the notification guide bar can follow it.
 */
class NotificationGuideDialog(
    private val activity: FragmentActivity,
    private val onStateChanged: () -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val showRunnable = Runnable { showIfNeeded() }

    val isShowing: Boolean
        get() = activity.supportFragmentManager.findFragmentByTag(FRAGMENT_TAG)?.isAdded == true

    fun scheduleShow() {
        handler.removeCallbacks(showRunnable)
        handler.postDelayed(showRunnable, SHOW_DELAY_MS)
    }

    fun cancel() {
        handler.removeCallbacks(showRunnable)
    }

    fun onHostResume() {
        onStateChanged()
    }

    fun onHostDestroy() {
        cancel()
    }

    private fun showIfNeeded() {
        if (activity.isFinishing || activity.isDestroyed || activity.supportFragmentManager.isStateSaved) return
        if (isShowing) return
        NotificationUtil.checkAndShowGuide(activity, activity.supportFragmentManager, SHOW_SCENE)
        onStateChanged()
    }

    private companion object {
        const val FRAGMENT_TAG = "NotificationGuideDialogFragment"
        const val SHOW_SCENE = "aiChat"
        /** Lets the reply start on screen before a dialog can cover it. */
        const val SHOW_DELAY_MS = 3_000L
    }
}
