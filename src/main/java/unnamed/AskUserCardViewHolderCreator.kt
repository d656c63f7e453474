/*
 * Builds the ask-user chat card entirely in code, as a RecyclerView item. The card is a vertical
 * LinearLayout with three children in order: a padded title-and-body block, a 1dp divider, and a
 * footer row holding two text buttons aligned to the end. Sizes use dpToPx or the display density,
 * and outer margins come from dimension resources. The title and body get no text here, so the
 * returned AskUserCardViewHolder must fill them when it binds, along with both footer views.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator

/**
 * Creates the ask-user card: title, body, divider, and footer with
 * "Not now" + "Connect on PC" buttons.
 */
class AskUserCardViewHolderCreator : ViewHolderCreator {
    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo,
    ): BindableViewHolder<*> {
        // Only the body's extra line spacing uses raw density. Every other size goes through
        // dpToPx.
        val density = context.resources.displayMetrics.density

        // Card container
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_ask_user_card)
            // These are RecyclerView.LayoutParams because the card is the item root that the
            // RecyclerView attaches. The margins come from the same dimension resources as the
            // other chat tool items, so spacing matches across item types.
            val lp = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT,
            )
            val resources = context.resources
            lp.marginStart = resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
            lp.marginEnd = resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
            lp.bottomMargin = resources.getDimensionPixelOffset(R.dimen.work_aichat_tool_item_bottom_margin)
            layoutParams = lp
        }

        // Content area: title + body
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(14.dpToPx().toInt(), 14.dpToPx().toInt(), 14.dpToPx().toInt(), 12.dpToPx().toInt())
        }

        val tvTitle = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            // Typeface.create derives a bold style from the view's current typeface, so the font
            // family stays the same.
            typeface = Typeface.create(typeface, Typeface.BOLD)
        }
        content.addView(tvTitle)

        val tvBody = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTextColor(getColorSafe(R.color.work_on_muted))
            // The first argument is extra space in pixels. With density 3 this adds 12px per line,
            // and the multiplier 1f leaves the base line height unchanged.
            setLineSpacing(4 * density, 1f)
            // Only the body has top padding, and this 10dp gap separates it from the title.
            setPadding(0, 10.dpToPx().toInt(), 0, 0)
        }
        content.addView(tvBody)

        card.addView(content, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))

        // Divider
        val divider = View(context).apply {
            // In Kotlin, 0xFFE4E4E7 is a Long because it exceeds Int.MAX_VALUE. toInt() turns it
            // into the ARGB int that setBackgroundColor expects.
            setBackgroundColor(0xFFE4E4E7.toInt())
        }
        // The divider's height is 1dp truncated by toInt(), so any fractional pixel is dropped.
        card.addView(divider, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            1.dpToPx().toInt(),
        ))

        // Footer: right-aligned buttons
        val footer = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            // END pushes both buttons to the trailing edge of the footer. CENTER_VERTICAL lines
            // them up even though the skip button has 4dp of vertical padding and the primary
            // button has 8dp.
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            setPadding(14.dpToPx().toInt(), 8.dpToPx().toInt(), 14.dpToPx().toInt(), 8.dpToPx().toInt())
        }

        val tvSkip = TextView(context).apply {
            text = context.getString(R.string.work_not_now)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setTextColor(getColorSafe(R.color.work_on_subtle))
            typeface = Typeface.create(typeface, Typeface.BOLD)
            setPadding(8.dpToPx().toInt(), 4.dpToPx().toInt(), 8.dpToPx().toInt(), 4.dpToPx().toInt())
        }
        footer.addView(tvSkip)

        val tvPrimary = TextView(context).apply {
            text = context.getString(R.string.work_connector_auth_on_pc)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setTextColor(getColorSafe(R.color.work_on_action_primary))
            typeface = Typeface.create(typeface, Typeface.BOLD)
            setPadding(16.dpToPx().toInt(), 8.dpToPx().toInt(), 16.dpToPx().toInt(), 8.dpToPx().toInt())
            // Each holder gets a new GradientDrawable, so recycled cards never share a mutable
            // background.
            background = GradientDrawable().apply {
                setColor(getColorSafe(R.color.work_action_primary))
                cornerRadius = 18.dpToPx()
            }
        }
        footer.addView(tvPrimary, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            // Only the primary button has a start margin. It gives a 12dp gap after the skip
            // button.
            marginStart = 12.dpToPx().toInt()
        })

        card.addView(footer, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))

        // The holder receives the card and all four text views, so text and click handling for
        // them are set up there rather than here.
        return AskUserCardViewHolder(card, pageInfo, tvTitle, tvBody, tvSkip, tvPrimary)
    }
}
