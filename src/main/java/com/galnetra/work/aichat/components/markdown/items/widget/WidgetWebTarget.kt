/*
 * Gives web-rendering views a shared interface and finds one inside a view tree. findTarget
 * searches depth-first and wraps the first platform WebView in the system target, or the first
 * view whose class or superclass has the named class in the reflective target. configureForWidget
 * applies shared scroll, focus and transparency settings, then passes zoom to each implementation.
 * prepareView recursively turns off nested scrolling and keeps SurfaceViews out of the top
 * z-order.
 */
package com.galnetra.work.aichat.components.markdown.items.widget

import android.graphics.Color
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

interface WidgetWebTarget {
    val view: View

    fun configureForWidget(zoomEnabled: Boolean = false) {
        view.isVerticalScrollBarEnabled = true
        view.isHorizontalScrollBarEnabled = true
        view.overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
        view.isNestedScrollingEnabled = false
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.setBackgroundColor(Color.TRANSPARENT)
        // The layer-type change is guarded so that a failure there does not skip zoom
        // configuration.
        runCatching {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }
        configureZoom(zoomEnabled)
    }

    fun configureZoom(enabled: Boolean)

    fun evaluateJavascript(script: String, onResult: (String?) -> Unit = {})

    fun requestVisualState(onComplete: () -> Unit): Boolean

    companion object {
        private const val UC_WEBVIEW_CLASS_NAME = "com.uc.webview.export.WebView"

        fun findTarget(root: View?): WidgetWebTarget? {
            if (root == null) return null
            // The WebView check comes first, so a platform WebView subclass never gets the
            // reflective wrapper.
            if (root is WebView) {
                return SystemWidgetWebTarget(root)
            }
            if (root.isInClassHierarchy(UC_WEBVIEW_CLASS_NAME)) {
                return ReflectiveWidgetWebTarget(root)
            }
            // Children are searched in index order, and the first match found anywhere in a
            // subtree wins.
            if (root is ViewGroup) {
                for (i in 0 until root.childCount) {
                    val result = findTarget(root.getChildAt(i))
                    if (result != null) return result
                }
            }
            return null
        }

        /** Whether this view's class or any of its superclasses has the given name. */
        fun View.isInClassHierarchy(className: String): Boolean {
            var type: Class<*>? = javaClass
            while (type != null) {
                if (type.name == className) return true
                type = type.superclass
            }
            return false
        }

        fun prepareView(root: View) {
            root.isNestedScrollingEnabled = false
            if (root is SurfaceView) {
                // The z-order calls are guarded so that a failure does not stop the walk over the
                // rest of the tree.
                runCatching {
                    root.setZOrderOnTop(false)
                    root.setZOrderMediaOverlay(false)
                }
            }
            if (root is ViewGroup) {
                for (i in 0 until root.childCount) {
                    prepareView(root.getChildAt(i))
                }
            }
        }
    }
}
