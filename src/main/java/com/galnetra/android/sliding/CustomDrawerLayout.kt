package com.galnetra.android.sliding

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout

/**
 * The app's drawer: a [DrawerLayout] whose swipe can be turned off ([setSlideEnabled]) while the
 * drawer still opens and closes from code, and whose main content view slides along with the
 * drawer ([setMainContentView]). Listeners implement only the callbacks they need.
 */
class CustomDrawerLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : DrawerLayout(context, attrs, defStyleAttr) {

    /** Drawer callbacks; each does nothing unless overridden. */
    abstract class DrawerListener {
        open fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
        open fun onDrawerOpened(drawerView: View) {}
        open fun onDrawerClosed(drawerView: View) {}
        open fun onDrawerStateChanged(newState: Int) {}
    }

    private var slideEnabled = true
    private var mainContentView: View? = null

    init {
        super.addDrawerListener(object : SimpleDrawerListener() {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                // The content follows the drawer edge: a start drawer pushes it towards the end.
                val content = mainContentView ?: return
                val direction = if (drawerView.left < 0 || drawerView.x <= 0f) 1 else -1
                content.translationX = direction * drawerView.width * slideOffset
            }
        })
    }

    fun setMainContentView(view: View?) {
        mainContentView = view
    }

    /** Off: touches no longer open or drag the drawer; an open drawer can still be dragged shut. */
    fun setSlideEnabled(enabled: Boolean) {
        slideEnabled = enabled
    }

    fun addDrawerListener(listener: DrawerListener) {
        super.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) = listener.onDrawerSlide(drawerView, slideOffset)
            override fun onDrawerOpened(drawerView: View) = listener.onDrawerOpened(drawerView)
            override fun onDrawerClosed(drawerView: View) = listener.onDrawerClosed(drawerView)
            override fun onDrawerStateChanged(newState: Int) = listener.onDrawerStateChanged(newState)
        })
    }

    private fun swipeBlocked(): Boolean = !slideEnabled && !isDrawerVisible(START_GRAVITY) && !isDrawerVisible(END_GRAVITY)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        if (swipeBlocked()) false else super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean =
        if (swipeBlocked()) false else super.onTouchEvent(ev)

    private companion object {
        const val START_GRAVITY = 8388611
        const val END_GRAVITY = 8388613
    }
}
