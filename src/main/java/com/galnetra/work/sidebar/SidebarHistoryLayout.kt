package com.galnetra.work.sidebar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.galnetra.android.app.R

/** The sidebar's history area: the task list with the floating "new task" button over it. */
class SidebarHistoryLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /** The floating new-task button shows only for signed-in users. */
    fun setNewTaskVisible(visible: Boolean) {
        findViewById<View>(R.id.sidebar_floating_new_task)?.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
