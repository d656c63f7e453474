package unnamed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

/**
 * Returns the view's vertical translation to zero when the animation ends, including after a
 * cancel.
 */
class TranslationResetListener(private val view: View) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        view.translationY = 0f
    }
}
