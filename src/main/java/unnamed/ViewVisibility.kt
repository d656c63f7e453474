package unnamed

import android.graphics.Rect
import android.view.View

/** The view is attached, shown (itself and all parents visible) and some part of it lies on screen. */
fun View.isVisibleOnScreen(): Boolean =
    isAttachedToWindow && isShown && width > 0 && height > 0 && getGlobalVisibleRect(Rect())
