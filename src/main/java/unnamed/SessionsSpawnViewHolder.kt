/*
 * Binds a SessionsSpawnItem into a CollapsibleLayout whose collapsible body is a vertical
 * LinearLayout that is emptied and refilled on every bind. onBind sets the title first, shimmering
 * the label while the item is not finished. It then appends, in order, an optional task block, a
 * timeline of completed tool calls, and either the inflated result card or plain fallback text.
 * The result card views are inflated once and reused across items, so bindResult resets their
 * visibility, expand state, child lists and click listeners each time. The collapsible is made
 * expandable only when at least one section was added, and onRecycle undoes the shimmer and
 * expandability.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.markdown.items.text.MarkdownTextView
import com.galnetra.work.aichat.components.reasoning.ProcessTitleView
import com.galnetra.work.aichat.components.reasoning.ProcessToolTree
import com.galnetra.work.aichat.components.tools.sessionsspawn.SpawnStatus
import com.galnetra.work.aichat.view.CollapsibleLayout
import com.galnetra.work.aichat.view.MaxHeightNestedScrollView

/**
 * ViewHolder for sessions_spawn sub-agent cards.
 *
 * Shows animated step-by-step timeline while running,
 * then expandable result card when complete.
 */
class SessionsSpawnViewHolder(
    pageTrackInfo: PageTrackInfo,
    private val collapsible: CollapsibleLayout,
) : BindableViewHolder<SessionsSpawnItem>(collapsible, pageTrackInfo) {

    private companion object {
        /**
         * Caps how many tool names the collapsed chain preview lists; for example, five tools show
         * three names joined by arrows followed by "+2".
         */
        private const val MAX_CHAIN_CHIPS = 3
        /**
         * Number of trace entries rendered before the "show more" link is needed to append the
         * rest.
         */
        private const val MAX_TRACE_ITEMS = 5

        /** Appends the most telling input argument of a tool call to its name. */
        private fun describeTool(toolName: String, input: Map<String, Any?>?): String {
            // With no input map the bare name is returned; every branch below also falls back to
            // the bare name when its key is absent.
            if (input == null) return toolName
            return when (toolName) {
                "browser_click" -> {
                    // A selector argument wins over an element argument when both are present.
                    val target = input["selector"]?.toString() ?: input["element"]?.toString()
                    if (target != null) "$toolName \"$target\"" else toolName
                }
                "web_fetch", "browser_open" -> {
                    val url = input["url"]?.toString()
                    if (url != null) "$toolName $url" else toolName
                }
                "browser_act" -> {
                    val action = input["action"]?.toString()
                    if (action != null) "$toolName $action" else toolName
                }
                "bash", "exec" -> {
                    val command = input["command"]?.toString()
                    // Commands longer than 40 characters are cut to their first 40 plus an
                    // ellipsis, so a 55-character command shows 40 characters and "…", all inside
                    // quotes.
                    if (command != null) {
                        "$toolName \"${if (command.length > 40) command.take(40) + "…" else command}\""
                    } else {
                        toolName
                    }
                }
                "read", "edit", "write" -> {
                    // file_path is preferred over path.
                    val path = input["file_path"]?.toString() ?: input["path"]?.toString()
                    if (path != null) "$toolName $path" else toolName
                }
                "web_search" -> {
                    val query = input["query"]?.toString()
                    if (query != null) "$toolName \"$query\"" else toolName
                }
                "browser_wait" -> {
                    // Either key is accepted and suffixed with "s", so seconds = 3 yields
                    // "browser_wait 3s".
                    val seconds = input["seconds"]?.toString() ?: input["time"]?.toString()
                    if (seconds != null) "$toolName ${seconds}s" else toolName
                }
                else -> toolName
            }
        }

        /**
         * Maps each status to card, badge and chip backgrounds and colors; some colors are literal
         * ARGB values, others are looked up from color resources.
         */
        private fun buildTheme(status: SpawnStatus): StatusTheme = when (status) {
            SpawnStatus.FAILED -> StatusTheme(
                R.drawable.bg_spawn_card_failed, 0xCCF43F5E.toInt(),
                R.drawable.bg_spawn_badge_failed, 0xFFE11D48.toInt(),
                R.drawable.bg_spawn_chip_failed, 0xFFBE123C.toInt(),
            )
            SpawnStatus.TIMEOUT -> StatusTheme(
                R.drawable.bg_spawn_card_timeout, 0xCCF59E0B.toInt(),
                R.drawable.bg_spawn_badge_timeout, 0xFFD97706.toInt(),
                R.drawable.bg_spawn_chip_timeout, AppUtils.getColorSafe(R.color.work_warning_dark),
            )
            SpawnStatus.PAUSED -> StatusTheme(
                R.drawable.bg_spawn_card_paused, 0xCC71717A.toInt(),
                R.drawable.bg_spawn_badge_paused, AppUtils.getColorSafe(R.color.work_on_muted),
                R.drawable.bg_spawn_chip_paused, AppUtils.getColorSafe(R.color.work_on_code_muted),
            )
            SpawnStatus.SUCCESS -> StatusTheme(
                R.drawable.bg_spawn_card_success, 0xCC22C55E.toInt(),
                R.drawable.bg_spawn_badge_success, AppUtils.getColorSafe(R.color.work_success_button),
                R.drawable.bg_spawn_chip_success, 0xFF15803D.toInt(),
            )
        }

        /**
         * Single icon lookup shared by the collapsible header, timeline rows, chips and trace
         * entries.
         */
        fun iconResFor(toolName: String): Int = ToolIconHelper.toolNameToDrawable(toolName)
    }

    /**
     * descStart and descEnd bound the label inside text; they are equal when no label was
     * appended, which onBind reads as "nothing to shimmer".
     */
    data class SubAgentHeader(val text: CharSequence, val descStart: Int, val descEnd: Int)

    /**
     * Inflated once without a parent and not attached here; onBind adds it to contentLayout only
     * when the item has a toolCard, after removeAllViews has detached it from the previous bind,
     * since adding a view that still has a parent throws.
     */
    private val root = LayoutInflater.from(itemView.context)
        .inflate(R.layout.layout_item_sessions_spawn, null, false)
    /**
     * Every id below must exist in the inflated layout, otherwise the non-null assertions throw
     * while the holder is constructed.
     */
    private val header: LinearLayout = root.findViewById(R.id.ll_card_header)!!
    private val statusDot: View = root.findViewById(R.id.view_status_dot)!!
    private val statusBadge: TextView = root.findViewById(R.id.tv_status_badge)!!
    private val arrow: ImageView = root.findViewById(R.id.iv_card_arrow)!!
    private val chainPreview: TextView = root.findViewById(R.id.tv_chain_preview)!!
    private val summaryPreview: TextView = root.findViewById(R.id.tv_summary_preview)!!
    private val expandContent: LinearLayout = root.findViewById(R.id.ll_expand_content)!!
    private val taskId: TextView = root.findViewById(R.id.tv_task_id)!!
    private val toolChainSection: LinearLayout = root.findViewById(R.id.ll_tool_chain_section)!!
    private val chainChips: LinearLayout = root.findViewById(R.id.ll_chain_chips)!!
    private val toolTraceSection: LinearLayout = root.findViewById(R.id.ll_tool_trace_section)!!
    private val traceHeader: TextView = root.findViewById(R.id.tv_trace_header)!!
    private val traceList: LinearLayout = root.findViewById(R.id.ll_trace_list)!!
    private val showMore: TextView = root.findViewById(R.id.tv_show_more)!!
    private val summarySection: LinearLayout = root.findViewById(R.id.ll_summary_section)!!
    private val summaryStats: TextView = root.findViewById(R.id.tv_summary_stats)!!
    private val copyButton: TextView = root.findViewById(R.id.tv_copy_button)!!
    private val taskResult: MarkdownTextView = root.findViewById(R.id.tv_task_result)!!
    // Fallback fields
    private val fallbackText: AppCompatTextView = AppCompatTextView(itemView.context).apply {
        // Used only when no task block, timeline or result card was added and the model still
        // carries non-blank result text.
        setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
    }

    /**
     * Expand state of the result card itself, separate from the outer collapsible; bindResult
     * resets it to false because the card is reused.
     */
    private var expanded = false

    /**
     * Sole child of the scroll view; every section built in onBind is added here.
     */
    private val contentLayout = LinearLayout(itemView.context).apply { orientation = LinearLayout.VERTICAL }

    init {
        // The body sits inside a MaxHeightNestedScrollView, and clipToOutline keeps its children
        // inside the background outline.
        collapsible.setCollapseContentView(MaxHeightNestedScrollView(itemView.context).apply {
            setCotDetailInsets(12.dpToPx.toInt(), 8.dpToPx.toInt())
            clipToOutline = true
            addView(contentLayout)
        })
        collapsible.setIconRes(iconResFor("sessions_spawn"))
        collapsible.setIconTitleSpacing(Dimens.iconTitleSpacing())
        // Stays non-expandable until onBind finds content to show.
        collapsible.setExpandable(false)
    }

    override fun onBind(model: SessionsSpawnItem) {
        val ctx = itemView.context

        val header = buildTitle(ctx, model.subAgentType, model.label, model.finished)
        collapsible.setTitle(header.text)
        // Shimmer runs only while unfinished and a label exists. When the label starts at 0 (no
        // role prefix), null is passed instead of a range; otherwise the range covers just the
        // label, e.g. a role of 10 characters plus two spaces puts the label at 12 until its end.
        if (!model.finished && header.descStart < header.descEnd) {
            collapsible.getTitleView().startShimmer(
                if (header.descStart == 0) null else header.descStart until header.descEnd
            )
        } else {
            collapsible.getTitleView().stopShimmer()
        }

        // Clearing first prevents sections from piling up across binds and detaches the reused
        // result card so it can be re-added.
        contentLayout.removeAllViews()

        if (model.task.isNotBlank()) {
            addTaskBlock(model.task)
        }
        if (model.childItems.isNotEmpty()) {
            addTimeline(model.childItems, model.finished)
        }

        // A toolCard takes priority; model.result is shown only as a last resort when nothing else
        // was added.
        val result = model.toolCard
        if (result != null) {
            contentLayout.addView(root)
            bindResult(result)
        } else if (contentLayout.childCount == 0 && model.result.isNotBlank()) {
            fallbackText.text = model.result
            contentLayout.addView(fallbackText)
        }

        // Expandability follows whether any section ended up in contentLayout.
        collapsible.setExpandable(contentLayout.childCount > 0)
    }

    /**
     * Full width and a fixed row height from Dimens, used for every top-level timeline row.
     */
    private fun fullWidthParams() = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        Dimens.rowHeight
    )

    /**
     * Undoes the title shimmer and expandability set during onBind.
     */
    override fun onRecycle() {
        collapsible.getTitleView().stopShimmer()
        collapsible.setExpandable(false)
    }


    /** Data classes for SessionsSpawn display. */
    data class StatusTheme(
        val cardBg: Int, val dotColor: Int,
        val badgeBg: Int, val badgeText: Int,
        val chipBg: Int, val chipText: Int,
    )

    /**
     * Builds the sub-agent collapsible header: role (accent) followed by label.
     * Description spans returned so shimmer can be applied on top of the CharSequence.
     */
    private fun buildTitle(context: Context, agentId: String, label: String, finished: Boolean): SubAgentHeader {
        /**
         * The role text gets the accent color through a span; a blank label falls back to a
         * formatter label that depends on finished.
         */
        val typeText = ToolLabelFormatter.subagentRoleLabel(context, agentId)
        val labelText = label.trim()
            .ifEmpty { ToolLabelFormatter.subagentLabel(context, finished) }
        val accent = AppUtils.getColorSafe(R.color.accio_accent_brand_color)
        val text = SpannableStringBuilder()
        if (typeText.isNotEmpty()) {
            val s = text.length; text.append(typeText); text.setSpan(ForegroundColorSpan(accent), s, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        /**
         * Both bounds start at the end of the role text, so with no label the range stays empty
         * and no shimmer is started.
         */
        var descStart = text.length
        var descEnd = text.length
        if (labelText.isNotEmpty()) {
            // Two spaces separate role and label only when a role was written.
            if (text.isNotEmpty()) text.append("  ")
            descStart = text.length; text.append(labelText); descEnd = text.length
        }
        return SubAgentHeader(text, descStart, descEnd)
    }

    private fun createToolRow(ctx: Context, item: ChatContent.ToolCompleted): ProcessTitleView {
        val row = ProcessTitleView(ctx)
        // The formatter's label is used when it returns one; describeTool is the fallback. Rows
        // are always built as finished and never shimmer.
        val label = ToolLabelFormatter.buildToolLabel(ctx, item.name, item.input, finished = true)
            ?: describeTool(item.name, item.input)
        row.bind(ProcessPresentation(icon = iconResFor(item.name), title = label, shimmering = false))
        return row
    }

    private fun addGroup(ctx: Context, parent: LinearLayout, group: List<ChatContent.ToolCompleted>, finished: Boolean) {
        // The summary is built from all names in the group plus the input of its last call, and it
        // shimmers only while unfinished.
        val latest = group.last()
        val summary = ToolLabelFormatter.describeCalls(ctx, group.map { it.name }, emptyList(), !finished, latest.input)

        val summaryRow = ProcessTitleView(ctx)
        summaryRow.bind(ProcessPresentation(icon = iconResFor(latest.name), title = summary, shimmering = !finished))
        parent.addView(summaryRow, fullWidthParams())

        // Finished groups collapse to the single summary row; only running groups also list each
        // call in a ProcessToolTree.
        if (finished) return

        val tree = ProcessToolTree(ctx)
        group.forEach { tree.addToolRow(createToolRow(ctx, it)) }
        parent.addView(tree, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = 8.dpToPx.toInt()
        })
    }

    private fun flushGroup(list: MutableList<ChatContent.ToolCompleted>, holder: SessionsSpawnViewHolder, context: Context, parent: LinearLayout, finished: Boolean) {
        // Empty groups add nothing; the list is cleared after rendering so the same calls are not
        // drawn twice.
        if (list.isEmpty()) return
        holder.addGroup(context, parent, list, finished); list.clear()
    }

    /**
     * Only ToolCompleted entries are drawn. Consecutive allowed tools collect into a group; any
     * other tool flushes the pending group and gets its own row. With allowed A, B, C and other X,
     * the sequence A, B, X, C yields a summary for A and B, a row for X, then a summary for C.
     */
    private fun addTimeline(timeline: List<ChatContent>, finished: Boolean) {
        val ctx = itemView.context
        val timelineLayout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val group = mutableListOf<ChatContent.ToolCompleted>()

        for (item in timeline) {
            if (item !is ChatContent.ToolCompleted) continue
            if (ToolNameFilter.isAllowedTool(item.name)) { group.add(item); continue }

            // Groups cut off by a following call are passed finished = true, so they never shimmer
            // or expand into a tree.
            flushGroup(group, this, ctx, timelineLayout, true)
            timelineLayout.addView(createToolRow(ctx, item), fullWidthParams())
        }

        // Only the trailing group reflects the item's real finished flag.
        flushGroup(group, this, ctx, timelineLayout, finished)
        // Nothing is added when the timeline held no completed tool calls.
        if (timelineLayout.childCount > 0) contentLayout.addView(timelineLayout)
    }

    /**
     * Builds a bordered, rounded box with a "TASK" caption and the task text, truncated for long
     * tasks.
     */
    private fun addTaskBlock(task: String) {
        val ctx = itemView.context
        val block = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(10.dpToPx.toInt(), 8.dpToPx.toInt(), 10.dpToPx.toInt(), 8.dpToPx.toInt())
            background = GradientDrawable().apply {
                setStroke(1.dpToPx.toInt(), 0xFFE4E4E7.toInt())
                cornerRadius = 6.dpToPx; setColor(0xFFFAFAFA.toInt())
            }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = 8.dpToPx.toInt()
                bottomMargin = 4.dpToPx.toInt()
            }
        }

        block.addView(TextView(ctx).apply {
            text = "TASK"; textSize = 10f; setTextColor(AppUtils.getColorSafe(R.color.work_on_subtle))
            typeface = Typeface.create(typeface, Typeface.BOLD); letterSpacing = 0.1f
        })

        // Tasks over 500 characters are cut, so a 700-character task shows 500 characters plus "…"
        // and a toggle link.
        val isLong = task.length > 500
        val taskText = TextView(ctx).apply {
            text = if (isLong) task.take(500) + "…" else task
            textSize = 12f; setTextColor(AppUtils.getColorSafe(R.color.work_on_code_muted))
            setPadding(0, 4.dpToPx.toInt(), 0, 0)
        }
        block.addView(taskText)

        if (isLong) {
            // Local flag captured by the click listener, so each block keeps its own toggle state;
            // it is lost on rebind because the block is rebuilt.
            var expanded = false
            val showAll = TextView(ctx).apply {
                text = ctx.getString(R.string.work_show_all); textSize = 10f
                setTextColor(AppUtils.getColorSafe(R.color.work_blue)); typeface = Typeface.create(typeface, Typeface.BOLD)
                setPadding(0, 4.dpToPx.toInt(), 0, 0)
                setOnClickListener {
                    expanded = !expanded
                    if (expanded) { taskText.text = task; text = ctx.getString(R.string.work_collapse) }
                    else { taskText.text = task.take(500) + "…"; text = ctx.getString(R.string.work_show_all) }
                }
            }
            block.addView(showAll)
        }

        contentLayout.addView(block)
    }

    private fun bindResult(result: SpawnResult) {
        val ctx = itemView.context
        // Everything below writes into the reused card views, so each bind must set every field
        // again or old values would remain.
        val theme = buildTheme(result.getSpawnStatus())

        root.setBackgroundResource(theme.cardBg)
        statusDot.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(theme.dotColor) }

        val label = result.getStatusLabel(ctx)
        if (label.isNotEmpty()) {
            statusBadge.visibility = View.VISIBLE
            statusBadge.text = label
            statusBadge.setBackgroundResource(theme.badgeBg)
            statusBadge.setTextColor(theme.badgeText)
        } else {
            statusBadge.visibility = View.GONE
        }

        // Starts collapsed, with both previews hidden until the checks below turn them back on.
        expanded = false
        arrow.setImageResource(R.drawable.arrow_right)
        expandContent.visibility = View.GONE
        chainPreview.visibility = View.GONE
        summaryPreview.visibility = View.GONE

        if (result.toolChain.isNotEmpty()) {
            chainPreview.visibility = View.VISIBLE
            // A chain of 5 names shows the first 3 joined by arrows plus "+2"; 3 or fewer names
            // are shown in full.
            val preview = result.toolChain.take(MAX_CHAIN_CHIPS).joinToString(" → ")
            val remaining = result.toolChain.size - MAX_CHAIN_CHIPS
            chainPreview.text = if (remaining > 0) "$preview +$remaining" else preview
        }
        if (result.taskResult != null) {
            val resultLines = result.taskResult.lines()
            // Uses the first non-blank line, trimmed and cut to 80 characters plus an ellipsis.
            val firstLine = resultLines.firstOrNull { it.trim().isNotEmpty() }?.trim()
            if (firstLine != null) {
                summaryPreview.visibility = View.VISIBLE
                summaryPreview.text = if (firstLine.length > 80) firstLine.take(80) + "…" else firstLine
            }
        }

        // The listener is replaced on every bind so it captures the current result. It swaps
        // between the collapsed previews and the expanded content, recomputing the summary check
        // so the previews match the initial state.
        header.setOnClickListener {
            expanded = !expanded
            arrow.setImageResource(if (expanded) R.drawable.arrow_down else R.drawable.arrow_right)
            expandContent.visibility = if (expanded) View.VISIBLE else View.GONE
            chainPreview.visibility = if (!expanded && result.toolChain.isNotEmpty()) View.VISIBLE else View.GONE
            val hasSummaryText = result.taskResult?.lines()?.any { it.trim().isNotEmpty() } == true
            summaryPreview.visibility = if (!expanded && hasSummaryText) View.VISIBLE else View.GONE
        }

        // Task ID
        taskId.visibility = if (result.taskId != null) View.VISIBLE else View.GONE
        // Setting null text clears the previous item's id from the reused view.
        taskId.text = result.taskId

        // Tool chain chips
        if (result.toolChain.isNotEmpty()) {
            toolChainSection.visibility = View.VISIBLE
            // Clears old chips before adding new ones; unlike the preview, every tool name gets a
            // chip, and only chips after the first get a start margin.
            chainChips.removeAllViews()
            result.toolChain.forEachIndexed { i, toolName ->
                chainChips.addView(createChip(ctx, toolName, theme.chipBg, theme.chipText).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { if (i > 0) marginStart = 4.dpToPx.toInt() }
                })
            }
        } else {
            toolChainSection.visibility = View.GONE
        }

        if (result.toolTrace.isNotEmpty()) {
            toolTraceSection.visibility = View.VISIBLE
            // Shows the call count with a singular or plural word chosen by size, e.g. size 1 uses
            // the single-call string.
            traceHeader.text = ctx.getString(
                R.string.work_tool_trace_header,
                result.toolTrace.size,
                ctx.getString(
                    if (result.toolTrace.size == 1) R.string.work_tool_trace_call else R.string.work_tool_trace_calls
                )
            )
            // Cleared because the trace list belongs to the reused card.
            traceList.removeAllViews()

            // With 8 entries, 5 are shown and "show more" reports 3; tapping it appends indices 5
            // to 7 and hides the link, and passing the index keeps numbering continuous.
            val toShow = minOf(MAX_TRACE_ITEMS, result.toolTrace.size)
            for (i in 0 until toShow) addTraceEntry(ctx, result.toolTrace[i], i)

            val remaining = result.toolTrace.size - MAX_TRACE_ITEMS
            if (remaining > 0) {
                showMore.visibility = View.VISIBLE
                showMore.text = ctx.getString(R.string.work_show_more, remaining)
                showMore.setOnClickListener {
                    for (j in toShow until result.toolTrace.size) addTraceEntry(ctx, result.toolTrace[j], j)
                    showMore.visibility = View.GONE
                }
            } else {
                showMore.visibility = View.GONE
            }
        } else {
            toolTraceSection.visibility = View.GONE
        }

        // Task result
        if (result.taskResult != null) {
            summarySection.visibility = View.VISIBLE
            val totalLines = result.taskResult.lines()
            // lines() counts a trailing newline as an extra line, and whitespace splitting drops
            // empty pieces, so "a b\nc" gives "2L · 3W".
            val totalWords = result.taskResult.split(Regex("\\s+")).count { it.isNotEmpty() }
            summaryStats.text = "${totalLines.size}L · ${totalWords}W"

            // Rendered markdown is preferred when present; otherwise the raw task result is shown
            // as plain text.
            if (result.getRenderedResult() != null) taskResult.setMarkdownText(result.getRenderedResult())
            else taskResult.text = result.taskResult

            copyButton.visibility = View.VISIBLE
            copyButton.text = ctx.getString(R.string.work_copy)
            copyButton.setOnClickListener {
                // Copies the raw taskResult, not the rendered form, then shows the copied label
                // and switches it back to the copy label after 2000 ms on the main looper.
                val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("task_result", result.taskResult))
                copyButton.text = ctx.getString(R.string.work_copied)
                Handler(Looper.getMainLooper()).postDelayed({ copyButton.text = ctx.getString(R.string.work_copy) }, 2000L)
            }
        } else {
            summarySection.visibility = View.GONE
        }
    }

    /**
     * Builds a pill with a 12dp icon tinted the same color as its monospace label.
     */
    private fun createChip(ctx: Context, text: String, bgRes: Int, textColor: Int): LinearLayout {
        val chip = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundResource(bgRes); val hPad = 8.dpToPx.toInt(); val vPad = 2.dpToPx.toInt(); setPadding(hPad, vPad, hPad, vPad)
        }
        chip.addView(ImageView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(12.dpToPx.toInt(), 12.dpToPx.toInt()).apply { marginEnd = 4.dpToPx.toInt() }
            setImageResource(iconResFor(text)); setColorFilter(textColor)
        })
        chip.addView(TextView(ctx).apply {
            this.text = text; textSize = 10f; setTextColor(textColor); typeface = Typeface.MONOSPACE
        })
        return chip
    }

    /**
     * Appends one numbered entry (index + 1) to traceList. When an input exists it starts hidden
     * and tapping the header row toggles it; entries without input get no tap handler.
     */
    private fun addTraceEntry(ctx: Context, entry: TraceEntry, index: Int) {
        val entryLayout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(10.dpToPx.toInt(), 6.dpToPx.toInt(), 10.dpToPx.toInt(), 6.dpToPx.toInt())
        }
        val headerRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        headerRow.addView(ImageView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(12.dpToPx.toInt(), 12.dpToPx.toInt()).apply { marginEnd = 4.dpToPx.toInt() }
            setImageResource(iconResFor(entry.name))
            setColorFilter(AppUtils.getColorSafe(R.color.work_on_muted))
        })
        headerRow.addView(TextView(ctx).apply {
            text = "${index + 1}. ${entry.name}"; textSize = 11f
            setTextColor(AppUtils.getColorSafe(R.color.work_on_code_muted)); typeface = Typeface.create(typeface, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        entryLayout.addView(headerRow)

        if (entry.input != null) {
            val inputText = TextView(ctx).apply {
                text = entry.input; textSize = 10f
                setTextColor(AppUtils.getColorSafe(R.color.work_on_subtle)); typeface = Typeface.MONOSPACE; visibility = View.GONE
                setPadding(0, 4.dpToPx.toInt(), 0, 0)
            }
            entryLayout.addView(inputText)
            headerRow.setOnClickListener { inputText.visibility = if (inputText.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
        }
        traceList.addView(entryLayout)
    }

}
