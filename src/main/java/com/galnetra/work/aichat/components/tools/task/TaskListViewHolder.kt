/*
 * Renders a task list as a collapsible card whose title row shows a summary and whose collapsed
 * content holds a thin progress bar above a vertical list of task rows. The view tree is built
 * once in init. onBind then refreshes the title and the progress and rebuilds every row from the
 * model. Each row takes its status icon, label and color from TaskStatusStyle.
 */
package com.galnetra.work.aichat.components.tools.task

import android.alibaba.support.analytics.PageTrackInfo
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.galnetra.android.app.R
import com.galnetra.work.aichat.view.CollapsibleLayout
import com.galnetra.work.aichat.view.MaxHeightNestedScrollView

import unnamed.AppUtils
import unnamed.BindableViewHolder
import unnamed.TaskFile
import unnamed.TaskListItem
import unnamed.ToolIconHelper

/**
 * [TaskListItem] 的 ViewHolder。
 *
 * **可折叠**：标题行显示任务摘要；折叠内容为任务进度条与任务列表。
 */
internal class TaskListViewHolder(
    pageTrackInfo: PageTrackInfo,
    private val collapsible: CollapsibleLayout,
) : BindableViewHolder<TaskListItem>(collapsible, pageTrackInfo) {

    /**
     * Base unit for margins and padding. Rows use half of it vertically and the empty placeholder
     * uses twice it, so with 8px spacing a row gets 4px top and bottom padding and the placeholder
     * gets 16px on each side.
     */
    private val spacing = itemView.resources.getDimensionPixelOffset(R.dimen.dimen_standard_s2)

    /**
     * Holds the progress bar above the task list, and is the only child of the scroll view handed
     * to the collapsible layout.
     */
    val contentLayout: LinearLayout = LinearLayout(itemView.context).apply {
        orientation = LinearLayout.VERTICAL
    }

    private val progressBar: TaskProgressBar = TaskProgressBar(itemView.context)

    /**
     * Its children are removed on every bind, so it should hold only task rows or the empty
     * placeholder.
     */
    private val taskList: LinearLayout = LinearLayout(itemView.context).apply {
        orientation = LinearLayout.VERTICAL
    }

    init {
        contentLayout.apply {
            addView(
                progressBar,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    AppUtils.dpToPx(6).toInt()
                ).apply {
                    // The bottom margin is half the others, so the list sits closer to the bar.
                    setMargins(spacing, spacing, spacing, spacing / 2)
                }
            )
            addView(taskList, LinearLayout.LayoutParams(-1, -2))
        }
        // The content goes inside a nested scroll view, so the task list scrolls within the
        // collapsed area.
        collapsible.setCollapseContentView(
            MaxHeightNestedScrollView(itemView.context).apply {
                addView(contentLayout)
            }
        )
        // The icon depends only on the tool type, so it is set once here rather than on each bind.
        collapsible.setIconRes(ToolIconHelper.toolNameToDrawable("task_list"))
    }

    /**
     * Title and progress come from the model's summary. The list is then cleared and refilled, so
     * binding a second model never leaves rows from the first.
     */
    override fun onBind(model: TaskListItem) {
        collapsible.setTitle(model.buildSummaryText(itemView.context))
        progressBar.setSummary(model.summary)
        taskList.removeAllViews()

        // With no tasks, a centered hint in a 1dp outlined box with 8dp corners replaces the rows,
        // and the early return skips the row loop.
        if (model.tasks.isEmpty()) {
            val emptyView = AppCompatTextView(itemView.context).apply {
                text = itemView.context.getString(R.string.work_no_tasks_yet)
                setTextColor(AppUtils.getColorSafe(R.color.work_on_subtle))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                setGravity(android.view.Gravity.CENTER)
                setPadding(spacing * 2, spacing * 2, spacing * 2, spacing * 2)
                setBackground(GradientDrawable().apply {
                    setColor(Color.TRANSPARENT)
                    setStroke(AppUtils.dpToPx(1).toInt(), AppUtils.getColorSafe(R.color.work_outline_subtle))
                    cornerRadius = AppUtils.dpToPx(8)
                })
            }
            taskList.addView(
                emptyView,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(spacing, spacing / 2, spacing, spacing) }
            )
            return
        }

        model.tasks.forEach { task ->
            taskList.addView(createTaskRow(task))
        }
    }

    /**
     * Builds one horizontal row: id badge, status label, a subject taking the remaining width,
     * and, for a running task, an optional active-form label at the end.
     */
    private fun createTaskRow(task: TaskFile): View {
        val style = TaskStatusStyle.styleFor(task.status)
        return LinearLayout(itemView.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(spacing, spacing / 2, spacing, spacing / 2)

            // Task ID badge
            addView(AppCompatTextView(itemView.context).apply {
                text = "#${task.id}"
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                setTextColor(AppUtils.getColorSafe(R.color.work_on_subtle))
                setTypeface(Typeface.MONOSPACE)
            }, LinearLayout.LayoutParams(-2, -2).apply {
                marginEnd = AppUtils.dpToPx(8).toInt()
            })

            addView(AppCompatTextView(itemView.context).apply {
                // The icon and localized label both come from the status style; for example, a
                // completed task shows its check mark followed by the completed label in the
                // success color.
                text = "${style.icon} ${itemView.context.getString(style.labelRes)}"
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                setTextColor(style.textColor)
            }, LinearLayout.LayoutParams(-2, -2).apply {
                marginEnd = AppUtils.dpToPx(8).toInt()
            })

            // Zero width with weight 1 makes the subject absorb whatever space the wrap-content
            // labels leave, and maxLines 1 keeps each row to a single line.
            addView(AppCompatTextView(itemView.context).apply {
                text = task.subject
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
                maxLines = 1
                // In-progress subjects are bold and completed ones are dimmed to 55% opacity,
                // while pending and paused subjects keep normal weight and opacity.
                if (task.status == TaskStatus.IN_PROGRESS) {
                    setTypeface(Typeface.DEFAULT_BOLD)
                }
                if (task.status == TaskStatus.COMPLETED) {
                    alpha = 0.55f
                }
            }, LinearLayout.LayoutParams(0, -2, 1f))

            // The extra label appears only for an in-progress task whose activeForm is neither
            // null nor empty.
            if (task.status == TaskStatus.IN_PROGRESS) {
                val activeForm = task.activeForm
                if (!activeForm.isNullOrEmpty()) {
                    addView(AppCompatTextView(itemView.context).apply {
                        text = "⟳ ${task.activeForm}"
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
                        setTextColor(AppUtils.getColorSafe(R.color.work_blue))
                        maxLines = 1
                    }, LinearLayout.LayoutParams(-2, -2).apply {
                        marginStart = AppUtils.dpToPx(4).toInt()
                    })
                }
            }
        }
    }
}
