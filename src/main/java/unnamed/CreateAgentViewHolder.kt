/*
 * Shows a create_agent tool result inside a collapsible row. The init block sets the row icon and
 * installs a height-limited scroll view, holding a vertical container, as the collapsed content.
 * Each onBind sets the title, clears the container, and then fills it with either the inflated
 * agent card or, when the model has no card, a plain text view showing the raw result. The card
 * and fallback views are created once and reused across binds, so each card field's visibility and
 * text are set again on every bind.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.galnetra.android.app.R
import com.galnetra.work.aichat.view.CollapsibleLayout
import com.galnetra.work.aichat.view.MaxHeightNestedScrollView

/**
 * create_agent 卡片的 ViewHolder。
 */
class CreateAgentViewHolder(
    pageTrackInfo: PageTrackInfo,
    private val collapsibleLayout: CollapsibleLayout
) : BindableViewHolder<CreateAgentItem>(collapsibleLayout, pageTrackInfo) {

    /**
     * Inflated with no parent, so it is not attached anywhere until onBind adds it to
     * contentContainer, and only when the model carries a card.
     */
    private val cardView: View = LayoutInflater.from(itemView.context)
        .inflate(R.layout.layout_item_create_agent, null, false)

    private val agentNameView: TextView = cardView.findViewById<TextView>(R.id.tv_agent_name)
    private val statusBadgeView: TextView = cardView.findViewById<TextView>(R.id.tv_status_badge)
    private val descriptionView: TextView = cardView.findViewById<TextView>(R.id.tv_agent_description)
    private val toolsView: TextView = cardView.findViewById<TextView>(R.id.tv_agent_tools)
    private val sessionView: TextView = cardView.findViewById<TextView>(R.id.tv_agent_session)
    private val viewAgentButton: TextView = cardView.findViewById<TextView>(R.id.btn_view_agent)

    /**
     * Shown in place of the card when the model has no card, as 12sp text in the on-primary color.
     */
    private val fallbackTextView = AppCompatTextView(itemView.context).apply {
        setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
    }

    private val contentContainer = LinearLayout(itemView.context).apply {
        orientation = LinearLayout.VERTICAL
    }

    init {
        val scrollView: NestedScrollView = MaxHeightNestedScrollView(itemView.context)
        scrollView.addView(contentContainer)
        collapsibleLayout.setCollapseContentView(scrollView)

        val iconRes = ToolIconHelper.toolNameToDrawable("create_agent")
        collapsibleLayout.setIconRes(iconRes)
    }

    override fun onBind(model: CreateAgentItem) {
        collapsibleLayout.setTitle(model.styledText)

        // Detaches whichever view the previous bind added; addView throws for a view that still
        // has a parent, so re-adding the reused card or fallback view depends on this.
        contentContainer.removeAllViews()
        val card = model.card
        if (card == null) {
            fallbackTextView.text = model.result
            contentContainer.addView(fallbackTextView)
            return
        }

        contentContainer.addView(cardView)

        // agent name
        agentNameView.text = card.name

        // status badge — running vs created
        statusBadgeView.visibility = View.VISIBLE
        // Running gets the running label, background and blue text; any other state is shown as
        // created, with its own background and success color.
        if (card.isRunning) {
            statusBadgeView.text = itemView.context.getString(R.string.work_status_running)
            statusBadgeView.setBackgroundResource(R.drawable.bg_agent_badge_running)
            statusBadgeView.setTextColor(AppUtils.getColorSafe(R.color.work_blue_strong))
        } else {
            statusBadgeView.text = itemView.context.getString(R.string.work_status_created)
            statusBadgeView.setBackgroundResource(R.drawable.bg_agent_badge_created)
            statusBadgeView.setTextColor(AppUtils.getColorSafe(R.color.work_success_button))
        }

        // description
        if (card.description.isNotEmpty()) {
            descriptionView.visibility = View.VISIBLE
        } else {
            descriptionView.visibility = View.GONE
        }
        // Set even when the view is hidden, so an empty description replaces the previous item's
        // text instead of leaving it behind.
        descriptionView.text = card.description

        // tools
        if (card.tools.isNotEmpty()) {
            toolsView.visibility = View.VISIBLE
            // Text is only written when tools is non-empty; otherwise the view is hidden, so any
            // stale text stays invisible.
            toolsView.text = "🔧 ${card.tools}"
        } else {
            toolsView.visibility = View.GONE
        }

        // session
        if (card.sessionId != null) {
            sessionView.visibility = View.VISIBLE
            // The session id is passed as the format argument of the label string resource, and
            // the result is prefixed with a link emoji.
            sessionView.text = "🔗 ${itemView.context.getString(R.string.work_session_label, card.sessionId)}"
        } else {
            sessionView.visibility = View.GONE
        }

        // view agent button
        viewAgentButton.visibility = View.VISIBLE
    }
}
