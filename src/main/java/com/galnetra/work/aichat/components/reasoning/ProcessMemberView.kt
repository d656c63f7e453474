/*
 * Renders one process entry as a title row plus at most one extra child, which is either a
 * reasoning branch or a tree of tool-call rows. Each bind rebuilds the title from the item and
 * then picks one path: show the reasoning body, animate its collapse, or rebuild the tool rows.
 * The fields model, showsReasoningBody and reasoningCollapse carry state from one bind to the
 * next, and onDetachedFromWindow clears it too. The anchors list is kept in step with whichever
 * keyed views are currently attached.
 */
package com.galnetra.work.aichat.components.reasoning

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R
import unnamed.AnimationUtil
import unnamed.AppUtils
import unnamed.ChatItem2
import unnamed.Dimens
import unnamed.ProcessPresentation
import unnamed.ProcessPresentationFactory
import unnamed.ReasoningItem
import unnamed.ToolLabelFormatter
import unnamed.asToolItem

/**
 * One process entry: a [ProcessTitleView] header and, when present, its
 * reasoning body or tool-call rows. Anchors are keyed by [key].
 */
internal class ProcessMemberView(
    context: Context,
    val key: String,
) : LinearLayout(context) {

    /**
     * The title is always child 0, so removeViewAt(1) in bind only ever removes the extra child.
     */
    private val title: ProcessTitleView = ProcessTitleView(context)

    // Reasoning raw text, rendered inside the reasoning branch.
    private val reasoningBody: TextView by lazy {
        TextView(context).apply {
            includeFontPadding = false
            setTextColor(ContextCompat.getColor(context, R.color.accio_on_secondary))
            textSize = 12f
        }
    }

    /**
     * Built once on first use and then reused across binds, with reasoningBody as its only row.
     */
    private val reasoningBranch: ProcessToolTree by lazy {
        ProcessToolTree(context, Dimens.baseMargin() + Dimens.indent()).apply {
            addRow(reasoningBody, LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * model and showsReasoningBody together decide the early return at the start of bind.
     */
    private var model: ChatItem2? = null
    private var showsReasoningBody = false
    /**
     * Set only while a collapse animation is running; otherwise it is null.
     */
    private var reasoningCollapse: ValueAnimator? = null

    /** Keyed views of this entry in its current layout (body/tool rows appear on expand). */
    var anchors: List<Pair<String, View>> = listOf(key to title)
        private set

    init {
        orientation = VERTICAL
        addView(
            title,
            LayoutParams(LayoutParams.MATCH_PARENT, Dimens.titleHeight()).apply {
                // The 8dp inset is added on top of the base margin.
                marginEnd = Dimens.baseMargin() + AppUtils.dpToPx(8).toInt()
            }
        )
    }

    val presentation: ProcessPresentation
        get() = title.presentation

    fun bind(item: ChatItem2, keepReasoningExpanded: Boolean, animateCollapse: Boolean = false) {
        val itemReasoning = item as? ReasoningItem
        // For example, a finished reasoning item with keepReasoningExpanded false gives renderBody
        // false.
        val renderBody = itemReasoning != null && (itemReasoning.running || keepReasoningExpanded)
        // Nothing changes when the same item arrives with the same body visibility.
        if (model == item && showsReasoningBody == renderBody) return
        val previousTool = model?.asToolItem()
        // True only when a reasoning body was showing and must now be hidden.
        val collapseBody = showsReasoningBody && !renderBody && itemReasoning != null
        model = item
        showsReasoningBody = renderBody

        // Non-special tool entries get a trailing chevron.
        val toolRole = item.asToolItem()
        val chevron = if (toolRole != null && !toolRole.special) {
            R.drawable.cot_tool_chevron_right
        } else {
            // 0 means the title gets no trailing icon.
            0
        }
        title.bind(ProcessPresentationFactory.create(context, item).copy(trailingIconRes = chevron))
        if (itemReasoning != null && renderBody) {
            // A collapse was interrupted mid-way, so its height animation is stopped and fresh
            // layout params undo the animated height.
            if (reasoningCollapse != null) {
                cancelReasoningCollapse()
                reasoningBranch.layoutParams = bodyLayoutParams()
            }
            reasoningBody.text = itemReasoning.rawText
            // On first attach the body anchor is added; later binds only update the text and leave
            // anchors alone.
            if (reasoningBranch.parent == null) {
                addView(reasoningBranch, bodyLayoutParams())
                anchors = listOf(
                    key to title,
                    "$key:body" to reasoningBody,
                )
                return
            }
            return
        }
        // While a collapse is running, further non-expanding reasoning binds leave the animation
        // alone.
        if (itemReasoning != null && reasoningCollapse != null) return
        // Animation needs a laid-out, attached branch and animators enabled; otherwise it falls
        // through to the instant path below.
        if (animateCollapse && collapseBody && isAttachedToWindow &&
            AnimationUtil.isAnimatorEnabled(context) && reasoningBranch.height > 0
        ) {
            // The body anchor is dropped at once, although the view stays until the animation
            // ends.
            anchors = listOf(key to title)
            val collapse = AnimationUtil.createHeightAnimator(
                reasoningBranch,
                reasoningBranch.height,
                0,
                220L
            )
            reasoningCollapse = collapse
            collapse.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    // An animator that has since been cancelled or replaced must not remove the
                    // branch.
                    if (reasoningCollapse === collapse) {
                        reasoningCollapse = null
                        removeView(reasoningBranch)
                    }
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
            collapse.start()
            return
        }
        // If nothing affecting them changed, the existing special-tool rows are kept rather than
        // rebuilt.
        val sameSpecialTool = toolRole != null &&
            toolRole.special &&
            previousTool != null &&
            previousTool.special &&
            toolRole.running == previousTool.running &&
            toolRole.calls == previousTool.calls
        if (sameSpecialTool) return
        if (childCount > 1) removeViewAt(1)
        anchors = listOf(key to title)
        // Only special tools with at least one call get rows.
        if (toolRole == null || !toolRole.special || toolRole.calls.isEmpty()) return
        val toolBranch = ProcessToolTree(context)
        // Only this call's row is bound with true as the third presentation argument.
        val lastUnfinished = toolRole.findLastUnfinishedCall()
        // Anchor keys use the call id, or the index when the id is empty; for example key "p1"
        // with an empty id at index 2 gives "p1:tool:2".
        anchors = anchors + toolRole.calls.mapIndexed { index, call ->
            val status = ProcessTitleView(context)
            val iconRes = ToolLabelFormatter.toolIconRes(call.name)
            val label = ToolLabelFormatter.describeCall(
                status.context,
                call,
                !toolRole.running
            ) ?: ToolLabelFormatter.describeToolCall(call.name, call.args)
            status.bind(ProcessPresentation(iconRes, label, call === lastUnfinished))
            toolBranch.addToolRow(status)
            "$key:tool:${call.id.ifEmpty { index.toString() }}" to status
        }
        addView(toolBranch, bodyLayoutParams())
    }

    /**
     * Returns a new params object on every call, with an 8dp top margin.
     */
    private fun bodyLayoutParams(): LayoutParams = LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT
    ).apply { topMargin = AppUtils.dpToPx(8).toInt() }

    /**
     * The field is cleared before cancel, so the end callback's identity check fails and the
     * branch is not removed there; callers handle layout themselves.
     */
    private fun cancelReasoningCollapse() {
        val animator = reasoningCollapse
        reasoningCollapse = null
        animator?.cancel()
    }

    override fun onDetachedFromWindow() {
        if (reasoningCollapse != null) {
            // Leaving the window mid-collapse would otherwise leave the branch attached, since the
            // cancelled animator no longer removes it.
            cancelReasoningCollapse()
            removeView(reasoningBranch)
        }
        super.onDetachedFromWindow()
    }
}
