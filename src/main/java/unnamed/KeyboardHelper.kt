package unnamed

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowInsets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Watches the window insets of [insetsView] and reports the keyboard (IME) height to [listener]
 * for [targetView] each time the inset height settles at a new value (no per-frame animation
 * reports, whatever setAnimationEnabled asks).
 */
class KeyboardHelper(
    private val targetView: View,
    private val insetsView: View,
    private val listener: KeyboardHeightListener,
) {
    private var animationEnabled = true  // recorded only; heights are reported once settled
    private var started = false
    private var lastHeight = -1

    fun setAnimationEnabled(enabled: Boolean) {
        animationEnabled = enabled
    }

    /** Starts watching, with the height animation on or off. */
    fun setup(animationEnabled: Boolean) {
        setAnimationEnabled(animationEnabled)
        start()
    }

    fun start() {
        if (started) return
        started = true
        ViewCompat.setOnApplyWindowInsetsListener(insetsView) { v, insets ->
            val height = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            if (height != lastHeight) {
                lastHeight = height
                val platformInsets = insets.toWindowInsets()
                val orientation = targetView.resources.configuration.orientation
                listener.onKeyboardHeightChanged(targetView, platformInsets, height, orientation)
                listener.onKeyboardHeightChangedEnd(targetView, platformInsets, orientation)
            }
            ViewCompat.onApplyWindowInsets(v, insets)
        }
        ViewCompat.requestApplyInsets(insetsView)
    }

    fun release() {
        if (!started) return
        started = false
        ViewCompat.setOnApplyWindowInsetsListener(insetsView, null)
    }

    companion object {
        /** Whether the soft keyboard is shown over the activity's window (Android 11+ insets). */
        @JvmStatic
        fun isKeyboardVisible(activity: Activity): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
            val insets: WindowInsets = activity.window?.decorView?.rootWindowInsets ?: return false
            return insets.isVisible(WindowInsets.Type.ime())
        }
    }
}
