/*
 * Shows a TaskCardItem as a card inside a CollapsibleLayout. The constructor inflates the card
 * once, finds its views and sets it as the layout's collapsible content inside a height-limited
 * scroll view. onBind then sets the header title from renderTitle and refills every view from the
 * task and its status style. The card and header backgrounds are created on the first bind and
 * only recolored after that, while the icon, status and update badges get new drawables each time.
 * Each optional row sets its visibility on every bind, so a reused holder does not keep rows from
 * an earlier item.
 */
package com.galnetra.work.aichat.components.tools.task

import android.alibaba.support.analytics.PageTrackInfo
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.isVisible

import com.galnetra.android.app.R
import com.galnetra.work.aichat.view.CollapsibleLayout
import com.galnetra.work.aichat.view.MaxHeightNestedScrollView

import unnamed.AppUtils
import unnamed.BindableViewHolder
import unnamed.WorkStringUtils
import unnamed.ToolIconHelper

/** 任务卡片 ViewHolder */
class TaskCardViewHolder(
    pageTrackInfo: PageTrackInfo,
    collapsibleLayout: CollapsibleLayout
) : BindableViewHolder<TaskCardItem>(collapsibleLayout, pageTrackInfo) {

    /**
     * Kept as a field because a constructor parameter can be read only during construction, and
     * onBind needs it to set the title.
     */
    private val collapsibleLayout: CollapsibleLayout = collapsibleLayout

    /**
     * Inflated with no parent, so the XML root's layout attributes are not applied; init adds the
     * view to the scroll view instead.
     */
    private val cardLayout: LinearLayout = LayoutInflater.from(itemView.context)
        .inflate(R.layout.layout_item_task_card, null, false) as LinearLayout

    private val headerLayout: LinearLayout = cardLayout.findViewById(R.id.layout_card_header)
    private val statusIconContainer: FrameLayout = cardLayout.findViewById(R.id.fl_status_icon)
    private val statusIcon: TextView = cardLayout.findViewById(R.id.tv_status_icon)
    private val taskIdView: TextView = cardLayout.findViewById(R.id.tv_task_id)
    private val subjectView: TextView = cardLayout.findViewById(R.id.tv_task_subject)
    private val statusBadge: TextView = cardLayout.findViewById(R.id.tv_status_badge)
    private val updatedBadge: TextView = cardLayout.findViewById(R.id.tv_updated_badge)
    private val activeFormView: TextView = cardLayout.findViewById(R.id.tv_active_form)
    private val ownerView: TextView = cardLayout.findViewById(R.id.tv_owner)
    private val depsView: TextView = cardLayout.findViewById(R.id.tv_deps)
    private val descriptionView: TextView = cardLayout.findViewById(R.id.tv_description)
    private val messageView: TextView = cardLayout.findViewById(R.id.tv_message)

    init {
        // 限高 + 嵌套滚动
        val ctx = itemView.context
        val scrollView = MaxHeightNestedScrollView(ctx).apply {
            addView(cardLayout)
        }
        collapsibleLayout.setCollapseContentView(scrollView)
        // Every tool gets the task_create icon, because it is set once here and never in onBind.
        collapsibleLayout.setIconRes(ToolIconHelper.toolNameToDrawable("task_create"))
    }

    /**
     * Converts dp to pixels; at density 2.75, 1f.dp() is 2.75, and toInt() gives a 2 px stroke.
     */
    private fun Float.dp(): Float = this * itemView.context.resources.displayMetrics.density

    override fun onBind(model: TaskCardItem) {
        val ctx = itemView.context
        collapsibleLayout.setTitle(model.renderTitle(ctx))

        val gg = model.task
        val ss = TaskStatusStyle.styleFor(gg.status)

        // 更新卡片边框颜色
        (cardLayout.background as? GradientDrawable)?.also { gd ->
            gd.setStroke(1f.dp().toInt(), ss.borderColor)
        } ?: run {
            // Reached only when the card has no GradientDrawable background yet; later binds take
            // the branch above and change just the stroke color.
            val drawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 8f.dp()
                setColor(AppUtils.getColorSafe(R.color.accio_surface_1))
                setStroke(1f.dp().toInt(), ss.borderColor)
            }
            cardLayout.background = drawable
        }

        // 更新 Header 背景
        (headerLayout.background as? GradientDrawable)?.also { gd ->
            gd.setColor(ss.bgColor)
        } ?: run {
            val drawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(ss.bgColor)
                // The array holds x and y radii for top-left, top-right, bottom-right and
                // bottom-left, so only the top corners are rounded, matching the card's 8 dp
                // corners.
                cornerRadii = floatArrayOf(8f.dp(), 8f.dp(), 8f.dp(), 8f.dp(), 0f, 0f, 0f, 0f)
            }
            headerLayout.background = drawable
        }

        // 状态图标容器背景
        val iconBg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(ss.bgColor)
            cornerRadius = 6f.dp()
        }
        statusIconContainer.background = iconBg
        statusIcon.text = ss.icon
        statusIcon.setTextColor(ss.textColor)

        // Task ID
        taskIdView.text = "#${gg.id}"

        // Subject
        subjectView.text = gg.subject

        // Status badge
        statusBadge.text = itemView.context.getString(ss.labelRes)
        statusBadge.setTextColor(ss.textColor)
        val badgeBg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(ss.bgColor)
            cornerRadius = 4f.dp()
        }
        statusBadge.background = badgeBg

        // Updated badge
        updatedBadge.isVisible = model.isTaskUpdate
        // The text and colors are set only when the badge is shown, so a hidden badge keeps
        // whatever it had last.
        if (model.isTaskUpdate) {
            updatedBadge.text = itemView.context.getString(R.string.work_task_updated)
            updatedBadge.setTextColor(AppUtils.getColorSafe(R.color.work_warning))
            val updBg = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(AppUtils.getColorSafe(R.color.work_warning_container))
                cornerRadius = 4f.dp()
            }
            updatedBadge.background = updBg
        }

        // Active form
        val af = gg.activeForm
        // The row shows only for an in-progress task with a non-empty activeForm, but its text is
        // set in every case; a null activeForm gives null text.
        activeFormView.isVisible = gg.status == TaskStatus.IN_PROGRESS && af?.isNotEmpty() == true
        activeFormView.text = af?.let { "⟳ $it" }

        // Owner
        val own = gg.owner
        ownerView.isVisible = own?.isNotEmpty() == true
        if (own?.isNotEmpty() == true) {
            val sp = SpannableStringBuilder(itemView.context.getString(R.string.work_task_owner_prefix))
            // s is the prefix length, so the purple bold spans cover only the owner name and not
            // the prefix.
            val s = sp.length; sp.append(own)
            sp.setSpan(ForegroundColorSpan(AppUtils.getColorSafe(R.color.work_purple)), s, sp.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            sp.setSpan(StyleSpan(Typeface.BOLD), s, sp.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            ownerView.text = sp
        }

        // Deps
        val bbs = gg.blockedBy
        val bks = gg.blocks
        depsView.isVisible = bbs.isNotEmpty() || bks.isNotEmpty()
        if (bbs.isNotEmpty() || bks.isNotEmpty()) {
            val sp = SpannableStringBuilder(itemView.context.getString(R.string.work_task_deps_prefix))
            for (bb in bbs) {
                // Each id gets a trailing space. For example, blockedBy [2, 5] and blocks [7] give
                // the prefix followed by "←#2 ←#5 →#7 ", with the first two in the warning color
                // and the last in the link color.
                val s = sp.length; sp.append("←#$bb ")
                sp.setSpan(ForegroundColorSpan(AppUtils.getColorSafe(R.color.work_warning)), s, sp.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            for (bk in bks) {
                val s = sp.length; sp.append("→#$bk ")
                sp.setSpan(ForegroundColorSpan(AppUtils.getColorSafe(R.color.work_link_notice)), s, sp.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            depsView.text = sp
        }

        // Description
        descriptionView.isVisible = !WorkStringUtils.isEmpty(gg.description)
        // Visibility is decided by WorkStringUtils.isEmpty, while the text is assigned even when
        // the view is hidden.
        descriptionView.text = gg.description

        // Message (optional)
        messageView.isVisible = !model.message.isNullOrEmpty()
        messageView.text = model.message
    }
}
