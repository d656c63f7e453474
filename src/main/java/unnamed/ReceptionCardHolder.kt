/*
 * Renders one reception-assistant card into a LinearLayout for a bound ManageReceptionItem: a
 * header with title and status pill, a summary of counts with optional metric rows, then a
 * horizontally scrolling row of action buttons. Each bind clears and rebuilds every child view. A
 * tap disables its button and sends the action text to dispatch as a send-message event. The
 * completion callback records the action in ConsumedActionStore on success, keyed by conversation
 * id and slot id. Later binds read that store to keep sent actions disabled, so a successful
 * action stays off after rebinding.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.galnetra.android.app.R

/**
 * When dispatch is null, every action button is drawn disabled, and a click invokes nothing beyond
 * restyling.
 */
class ReceptionCardHolder(
    private val root: LinearLayout,
    page: PageTrackInfo,
    private val dispatch: ((RpcResponder) -> Unit)?
) : BindableViewHolder<ManageReceptionItem>(root, page) {

    val ctx: Context
        get() = root.context

    /**
     * One store per holder, read in onBind and written in the click completion, so both sides see
     * the same consumed-action records.
     */
    private val helper = ConsumedActionStore(ctx) // 在初始化时创建helper

    override fun onBind(model: ManageReceptionItem) {
        // Holders are rebound with new items; without clearing, the new card's views would be
        // appended below the previous item's.
        root.removeAllViews()
        val context = ctx

        root.background = context.createRoundedBackground(R.color.work_surface_card)
        root.clipToOutline = true

        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(context.dpToPx(14), context.dpToPx(14), context.dpToPx(14), context.dpToPx(14))
            setBackgroundColor(context.getColorCompat(R.color.work_surface_subtle))
        }
        val title = createLabel("接待助手", fontSize = 17.0f).apply {
            setTypeface(typeface, Typeface.BOLD)
        }
        header.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        // Unmapped statuses fall through to the raw status string, so a status of "archived" is
        // shown as "archived" in the default text color.
        val statusText = mapOf(
            "active" to "运行中",
            "paused" to "已暂停",
            "not_hired" to "未招聘",
            "unknown" to "状态不可用"
        )[model.status] ?: model.status

        val statusLabel = createLabel(statusText, fontSize = 13.0f).apply {
            setPadding(context.dpToPx(8), context.dpToPx(4), context.dpToPx(8), context.dpToPx(4))
            background = context.createRoundedBackground(R.color.work_surface_card, 16, false)
            // Only "active" and "paused" get a status color; every other status keeps the primary
            // color that createLabel sets.
            if (model.status == "active") setTextColor(context.getColorCompat(R.color.work_reception_active))
            if (model.status == "paused") setTextColor(context.getColorCompat(R.color.work_reception_paused))
        }
        header.addView(statusLabel)
        root.addView(header)

        val summary = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dpToPx(14), context.dpToPx(14), context.dpToPx(14), context.dpToPx(14))
            // An empty date gives no prefix; a date "D" gives "D · " before the range label. An
            // empty levels list shows the placeholder instead of a blank.
            val datePrefix = model.date.takeIf(String::isNotEmpty)?.plus(" · ") ?: ""
            val levels = model.levels.joinToString(", ").ifEmpty { "数据暂不可用" }
            addView(createLabel("${datePrefix}接待范围：$levels", fontSize = 13.0f, secondary = true))
        }
        val countsCard = LinearLayout(context).apply {
            background = context.createRoundedBackground(R.color.work_surface_subtle)
            clipToOutline = true
        }
        // metricCount is truncated by toInt, so 3.7 shows as "3 项"; null shows the placeholder.
        // pending and knowledge are shown exactly as given.
        val countItems = listOf(
            "接待指标" to (model.metricCount?.let { "${it.toInt()} 项" } ?: "暂不可用"),
            "待处理询盘" to model.pending,
            "待完善知识" to model.knowledge
        )
        // A vertical divider goes before every tile except the first, so three tiles get two
        // dividers; weight 1 with zero width gives the tiles equal widths.
        countItems.forEachIndexed { index, (label, value) ->
            if (index > 0) countsCard.addView(createDivider(vertical = true))
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(context.dpToPx(2), context.dpToPx(14), context.dpToPx(2), context.dpToPx(14))
                addView(createLabel(label, fontSize = 11.0f, secondary = true).apply {
                    gravity = Gravity.CENTER
                })
                addView(
                    createLabel(value, fontSize = 17.0f).apply {
                        gravity = Gravity.CENTER
                        setTypeface(typeface, Typeface.BOLD)
                    },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = context.dpToPx(4)
                    }
                )
            }.also { tile ->
                countsCard.addView(tile, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            }
        }
        summary.addView(
            countsCard,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = context.dpToPx(14)
            }
        )

        // The metrics card is added only when there is at least one metric, so an empty list
        // leaves no empty bordered box.
        if (model.metrics.isNotEmpty()) {
            val metricsCard = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                background = context.createRoundedBackground(R.color.work_surface_card)
                clipToOutline = true
            }
            model.metrics.forEachIndexed { index, metric: ReceptionMetric ->
                if (index > 0) metricsCard.addView(createDivider(vertical = false))
                metricsCard.addView(
                    LinearLayout(context).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        minimumHeight = context.dpToPx(40)
                        setPadding(context.dpToPx(12), context.dpToPx(10), context.dpToPx(12), context.dpToPx(10))
                        addView(
                            createLabel(metric.name, fontSize = 13.0f, secondary = true),
                            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                        )
                        // Value and unit are joined with no space, so value "12" and unit "%" read
                        // "12%".
                        addView(createLabel("${metric.value}${metric.unit}", fontSize = 14.0f))
                    }
                )
            }
            summary.addView(
                metricsCard,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = context.dpToPx(14)
                }
            )
        }
        root.addView(summary)
        root.addView(createDivider())

        // isFillViewport stretches the centered row to full width when the buttons fit; when they
        // don't, the row scrolls sideways.
        val scrollView = HorizontalScrollView(context).apply {
            isFillViewport = true
            isHorizontalScrollBarEnabled = false
        }
        val buttonRow = LinearLayout(context).apply {
            gravity = Gravity.CENTER
            setPadding(context.dpToPx(14), context.dpToPx(14), context.dpToPx(14), context.dpToPx(14))
        }

        model.buildActions().forEachIndexed { index, action ->
            val button = createLabel(action.label, fontSize = 13.0f).apply {
                gravity = Gravity.CENTER
                isSingleLine = true
                setPadding(context.dpToPx(16), 0, context.dpToPx(16), 0)
            }
            // Enabled only when it can be dispatched and has not been sent in this conversation yet
            val isEnabled = dispatch != null &&
                !model.itemContext.conversationId.isBlank() &&
                !helper.getConsumedActions(model.itemContext.conversationId, model.slotId).contains(action.id)
            // Index 0 gets the primary look only while enabled; a disabled first button uses the
            // same disabled style as the rest.
            applyItemState(button, index, isEnabled)
            button.setOnClickListener {
                onItemClick(action, model, button, index)
            }
            buttonRow.addView(
                button,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, context.dpToPx(36)).apply {
                    if (index > 0) marginStart = context.dpToPx(10)
                }
            )
        }
        scrollView.addView(buttonRow, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(scrollView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Disables the button before dispatching, so a second tap cannot send the same action while
     * the first is pending. The completion records action.id only on success and re-enables the
     * button only on failure, so a successful action stays disabled now and on every later bind
     * for that conversation and slot.
     */
    private fun onItemClick(action: ManageAction, model: ManageReceptionItem, button: TextView, index: Int) {
        applyItemState(button, index, false)
        dispatch?.invoke(
            RpcResponder(
                ContentSlotEvent(
                    mapOf(
                        "type" to "ui/send-message",
                        "text" to action.text
                    ),
                    model.slotId,
                    model.itemContext
                ),
                completion = { success: Boolean ->
                    if (success) {
                        helper.addConsumedAction(model.itemContext.conversationId, model.slotId, action.id)
                    }
                    applyItemState(button, index, !success)
                }
            )
        )
    }

    /**
     * Chooses one of three looks: disabled (disabled background, 1dp disabled border, disabled
     * text), primary (first and enabled, with background and text colors swapped relative to the
     * secondary look), or secondary (card background, primary text).
     */
    private fun applyItemState(button: TextView, index: Int, isEnabled: Boolean) {
        button.isEnabled = isEnabled
        val isPrimary = index == 0 && isEnabled
        val background: GradientDrawable = ctx.createRoundedBackground(
            when {
                !isEnabled -> R.color.work_reception_disabled_background
                isPrimary -> R.color.work_on_primary
                else -> R.color.work_surface_card
            },
            18,
            !isPrimary
        )
        // Only the disabled look gets a stroke; enabled backgrounds are drawn without a border.
        if (!isEnabled) {
            background.setStroke(ctx.dpToPx(1), ctx.getColorCompat(R.color.work_reception_disabled_border))
        }
        button.background = background
        button.setTextColor(
            ctx.getColorCompat(
                when {
                    !isEnabled -> R.color.work_reception_disabled_text
                    isPrimary -> R.color.work_surface_card
                    else -> R.color.work_on_primary
                }
            )
        )
    }

    /**
     * includeFontPadding is off so the label's height fits its glyphs, keeping the dp paddings set
     * by callers exact. fontSize goes through TextView's default unit, scaled pixels.
     */
    fun createLabel(text: String, fontSize: Float, secondary: Boolean = false): TextView {
        return TextView(ctx).apply {
            this.text = text
            this.textSize = fontSize
            includeFontPadding = false
            setTextColor(ctx.getColorCompat(if (secondary) R.color.work_on_secondary else R.color.work_on_primary))
        }
    }

    /**
     * Gives a 1dp line: vertical makes it 1dp wide and full parent height, otherwise full width
     * and 1dp tall. The params are LinearLayout ones, matching every parent used in this holder.
     */
    fun createDivider(vertical: Boolean = false): View {
        return View(ctx).apply {
            setBackgroundColor(ctx.getColorCompat(R.color.work_outline_medium))
            layoutParams = LinearLayout.LayoutParams(
                if (vertical) ctx.dpToPx(1) else ViewGroup.LayoutParams.MATCH_PARENT,
                if (vertical) ViewGroup.LayoutParams.MATCH_PARENT else ctx.dpToPx(1)
            )
        }
    }
}
