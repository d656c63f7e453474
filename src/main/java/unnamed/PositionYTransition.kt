/*
 * Animates a view's vertical move between two layouts. Each capture records the view's top, and
 * the start capture also adds its current translation. createAnimator offsets the view back to
 * where it was and slides it to its new place. TranslationResetListener clears the offset when the
 * animation ends.
 */
package unnamed

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.transition.Transition
import androidx.transition.TransitionValues

class PositionYTransition : Transition() {
    companion object {
        private const val POSITION_Y_KEY = "accio:homeContent:positionY"
    }

    override fun getTransitionProperties(): Array<String> = arrayOf(POSITION_Y_KEY)

    override fun captureStartValues(transitionValues: TransitionValues) {
        captureValues(transitionValues, true)
    }

    override fun captureEndValues(transitionValues: TransitionValues) {
        captureValues(transitionValues, false)
    }

    fun captureValues(transitionValues: TransitionValues, useTranslation: Boolean) {
        val view = transitionValues.view
        // Hidden or not yet laid-out views record no value, so createAnimator returns null for
        // them.
        if (view.visibility != View.VISIBLE || !ViewCompat.isLaidOut(view)) return
        // The start includes translation so an interrupted slide resumes from where the view is
        // drawn; the end is its resting top.
        val translationY = if (useTranslation) view.translationY else 0f
        transitionValues.values[POSITION_Y_KEY] = view.top + translationY
    }

    override fun createAnimator(
        sceneRoot: ViewGroup,
        startValues: TransitionValues?,
        endValues: TransitionValues?,
    ): Animator? {
        startValues ?: return null
        endValues ?: return null
        val startY = startValues.values[POSITION_Y_KEY] as? Float ?: return null
        val endY = endValues.values[POSITION_Y_KEY] as? Float ?: return null
        // No movement, no animator.
        if (startY == endY) return null
        val view = endValues.view
        // Top 100 at start and 40 at end gives 60: the view is drawn at 100, then slides to 40.
        val deltaY = startY - endY
        // Set before the animator starts so the first frame does not flash the view at its new
        // position.
        view.translationY = deltaY
        return ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, deltaY, 0f).apply {
            addListener(TranslationResetListener(view))
        }
    }
}
