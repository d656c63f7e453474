package unnamed

import android.graphics.Point
import android.graphics.Rect
import android.view.View

/**
 * 无依赖 view 可见性助手：只负责判定 View 是否真的出现在用户眼前。
 */
object ViewVisibility {

    /**
     * 容器本身是否活跃：页面还在前台、没在定位中、容器已 attach 且可见、所在窗口可见、没在排版。
     */
    fun isListActive(list: View, pageResumed: Boolean, positioning: Boolean): Boolean {
        // A pending layout means child positions may be stale, so the list counts as inactive
        // until layout settles.
        return pageResumed &&
                !positioning &&
                list.isAttachedToWindow &&
                list.isShown &&
                list.windowVisibility == View.VISIBLE &&
                !list.isLayoutRequested
    }

    /**
     * 单个 child 是否真正落在容器可见区域（扣除容器 padding）内。
     */
    fun isChildVisible(list: View, child: View): Boolean {
        // attach + shown 必须满足才能算"出现在屏幕上"——任何不在 window 上的 / 被 hide 的都不算
        if (!child.isAttachedToWindow || !child.isShown) return false
        // A zero-sized child covers no pixels even when attached and shown.
        if (child.width <= 0 || child.height <= 0) return false
        // 任一祖先 alpha=0 也算不可见
        var v: View? = child
        while (v != null) {
            if (v.alpha <= 0f) return false
            v = v.parent as? View
        }
        // list 自己必须能取到自己的全局可见区域——拿不到说明 list 不可见，直接拒绝
        val listVisible = Rect()
        val listOrigin = Point()
        // listOrigin is the list's unclipped top-left in global coordinates, so the padding inset
        // is measured from full bounds.
        if (!list.getGlobalVisibleRect(listVisible, listOrigin)) return false
        // 把 list 的可见区域向内 shrink padding，inset 区里的 child 不算可见
        if (!listVisible.intersect(
                listOrigin.x + list.paddingLeft,
                listOrigin.y + list.paddingTop,
                listOrigin.x + list.width - list.paddingRight,
                listOrigin.y + list.height - list.paddingBottom
            )
        ) return false
        val childVisible = Rect()
        if (!child.getGlobalVisibleRect(childVisible)) return false
        if (!childVisible.intersect(listVisible)) return false
        return childVisible.width() > 0 && childVisible.height() > 0
    }
}

/** The view is attached, shown (itself and all parents visible) and some part of it lies on screen. */
fun View.isVisibleOnScreen(): Boolean =
    isAttachedToWindow && isShown && width > 0 && height > 0 && getGlobalVisibleRect(Rect())
