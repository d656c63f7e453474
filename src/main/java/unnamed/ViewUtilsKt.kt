/*
 * Helpers that dim a window by half and convert dp to pixels.
 */
package unnamed

import android.content.Context
import android.view.Window

fun Window.dimWindow() {
    applyDimAmount()
}

fun Int.dpToPx(context: Context): Int = dpToPxScaled(context)

private fun Window.applyDimAmount() {
    setDimAmount(0.5f)
}

private fun Int.dpToPxScaled(context: Context): Int {
    // Rounds to nearest: 10 dp at density 2.75 gives 27.5 + 0.5, so 28 px.
    return (this * context.resources.displayMetrics.density + 0.5f).toInt()
}
