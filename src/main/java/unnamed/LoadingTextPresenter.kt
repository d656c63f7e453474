/*
 * Shows a rotating loading message with a shimmer effect and animated dots for a placeholder chat
 * item. Binding creates a LoadingState once and posts a main-thread task every 3000 ms that asks
 * the state for the next string resource and cross-fades the text, until the state reports it is
 * finished. Rebinding keeps the running rotation. Recycling stops the dots, the pending task, the
 * shimmer and any fade, then clears the state so that late callbacks do nothing.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import androidx.annotation.StringRes
import com.galnetra.work.aichat.components.bouncingdots.LoadingDotsView
import com.galnetra.work.aichat.view.ShimmerTextView

class LoadingTextPresenter(
    private val container: LinearLayout,
    pageTrackInfo: PageTrackInfo,
    private val textView: ShimmerTextView,
    private val dots: LoadingDotsView
) : BindableViewHolder<PlaceholderChatItem>(container, pageTrackInfo) {

    /**
     * Tracks loading-text rotation state.
     * Stored at presenter scope (not item scope).
     */
    private var loadingState: LoadingState? = null

    private val handler = Handler(Looper.getMainLooper())
    private val rotateTask = object : Runnable {
        override fun run() {
            // A task still queued after recycle finds no state and stops here.
            val state = loadingState ?: return
            val nextIdx = state.nextIndex()
            val nextText = getResourceText(nextIdx)
            animateTextChange(nextText)
            if (!state.isFinished) {
                handler.postDelayed(this, ROTATE_INTERVAL_MS)
            }
        }
    }

    override fun onBind(item: PlaceholderChatItem) {
        // Always restart the dots, even when the rotation is already running.
        dots.setAnimating(true)

        if (loadingState != null) {
            // Cycle already running on this presenter — preserve state across
            // rebind so we do not reset the rotation head.
            return
        }
        val state = LoadingState()
        loadingState = state
        textView.alpha = 1f
        textView.text = getResourceText(state.startResId())
        textView.startShimmer()
        // Restart the shimmer on the next frame if this state is still current.
        textView.post {
            if (loadingState === state) {
                textView.startShimmer()
            }
        }
        scheduleRotation()
    }

    override fun onRecycle() {
        dots.setAnimating(false)
        cancelRotation()
        loadingState = null
        textView.stopShimmer()
        // The listener is cleared before cancel because cancelling still ends the animation.
        // Otherwise the fade-out listener would swap in new text and fade back in after recycle.
        textView.animate().setListener(null).cancel()
        // A fade cut short can leave alpha at 0, so it is reset for the next bind.
        textView.alpha = 1f
        textView.text = ""
    }

    private fun scheduleRotation() {
        // Cancelling first keeps at most one rotation pending.
        cancelRotation()
        // Only schedule if state remains and is not finished.
        val state = loadingState ?: return
        if (state.isFinished) return
        handler.postDelayed(rotateTask, ROTATE_INTERVAL_MS)
    }

    private fun cancelRotation() {
        handler.removeCallbacks(rotateTask)
    }

    private fun animateTextChange(text: String?) {
        if (text.isNullOrEmpty()) return
        textView.animate().cancel()
        // Fades out over 600 ms, swaps the text and restarts the shimmer, then fades in over 600
        // ms, so each change takes 1200 ms of the 3000 ms interval.
        textView.animate()
            .alpha(0f)
            .setDuration(FADE_DURATION_MS)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    textView.text = text
                    textView.startShimmer()
                    textView.animate()
                        .alpha(1f)
                        .setDuration(FADE_DURATION_MS)
                        .setListener(null)
                        .start()
                }
            })
            .start()
    }

    private fun getResourceText(@StringRes resId: Int): String =
        textView.context.getString(resId)

    companion object {
        const val ROTATE_INTERVAL_MS = 3000L
        const val FADE_DURATION_MS = 600L
    }
}
