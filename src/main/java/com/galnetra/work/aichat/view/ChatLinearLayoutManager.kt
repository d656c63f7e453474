package com.galnetra.work.aichat.view

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Vertical layout manager of the chat lists. While the anchor condition holds (the chat screen
 * sets it to "a user drag is active"), a child asking to be brought on screen (focus, text
 * selection) does not move the viewport, so the finger keeps control of the list.
 */
class ChatLinearLayoutManager @JvmOverloads constructor(
    context: Context,
    orientation: Int = RecyclerView.VERTICAL,
    reverseLayout: Boolean = false,
) : LinearLayoutManager(context, orientation, reverseLayout) {

    private var anchorCondition: () -> Boolean = { false }

    fun setAnchorCondition(condition: () -> Boolean) {
        anchorCondition = condition
    }

    override fun requestChildRectangleOnScreen(
        parent: RecyclerView,
        child: View,
        rect: Rect,
        immediate: Boolean,
        focusedChildVisible: Boolean,
    ): Boolean {
        if (anchorCondition()) return false
        return super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible)
    }
}
