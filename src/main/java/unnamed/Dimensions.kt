/*
 * Converts dp to pixels with the view's screen density, rounding half up for non-negative values.
 */
package unnamed

import android.view.View

fun dpToPx(dp: Int, view: View): Int {
    return dp.dpToPxInView(view)
}

fun Int.dpToPxInView(view: View): Int {
    val dpInPx = this * view.resources.displayMetrics.density
    return (dpInPx + 0.5f).toInt()
}
