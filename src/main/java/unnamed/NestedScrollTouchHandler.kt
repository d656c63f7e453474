/*
 * Decides, during a touch gesture on host, whether every ancestor must stop intercepting touches.
 * On down it claims the gesture at once. On each move it keeps the claim while the finger is still
 * within slop, or when policy prefers horizontal motion and the move is mostly sideways. Otherwise
 * it keeps the claim only if the nested target or the policy can scroll the matching way. Up or
 * cancel releases the claim on a later frame via post.
 */
package unnamed

import android.view.MotionEvent
import android.view.View
import android.view.ViewParent
import kotlin.math.abs

internal class NestedScrollTouchHandler(
    private val host: View,
    private val touchSlop: Int,
    private val scrollTarget: () -> View?
) {
    var policy: ScrollPolicy = ScrollPolicy.default()
    private var downX = 0f
    private var downY = 0f

    fun onTouchEvent(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                requestDisallowParents(true)
            }

            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX
                val dy = event.y - downY
                handleMove(dx, dy)
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> host.post { requestDisallowParents(false) }
        }
    }

    /**
     * Restores the default policy and releases ancestors immediately, unlike the posted release on
     * up.
     */
    fun reset() {
        policy = ScrollPolicy.default()
        requestDisallowParents(false)
    }

    fun handleMove(dx: Float, dy: Float) {
        val absX = abs(dx)
        val absY = abs(dy)
        // The horizontal slop is half the vertical one, so sideways intent is recognised sooner.
        if (absX < touchSlop * 0.5f && absY < touchSlop) {
            requestDisallowParents(true)
            return
        }
        // With touchSlop 16, dx 10 and dy 12: 10 ≥ 8 and 10 ≥ 12 × 0.65 = 7.8, so a
        // horizontal-preferring policy keeps the gesture.
        if (policy.preferHorizontal &&
            absX >= touchSlop * 0.5f &&
            absX >= absY * DIRECTION_RATIO
        ) {
            requestDisallowParents(true)
            return
        }
        // A finger moving down (dy > 0) asks whether content can scroll up (-1), and a finger
        // moving up asks about scrolling down (1).
        val direction = if (dy > 0) -1 else 1
        requestDisallowParents(canScroll(direction))
    }

    /**
     * The nested target, when present and able to scroll, takes precedence; otherwise the policy
     * decides.
     */
    fun canScroll(direction: Int): Boolean {
        val nested = scrollTarget()
        if (nested != null && nested.canScrollVertically(direction)) {
            return true
        }
        return policy.canScroll(direction)
    }

    fun requestDisallowParents(disallow: Boolean) {
        var current: ViewParent? = host.parent
        while (current != null) {
            current.requestDisallowInterceptTouchEvent(disallow)
            current = current.parent
        }
    }

    private companion object {
        private const val DIRECTION_RATIO = 0.65f
    }
}
