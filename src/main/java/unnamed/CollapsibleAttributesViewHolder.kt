/*
 * Shows a bash tool step as one collapsible row inside a list that recycles its rows. The text
 * styles and the content views are built once, when the holder is constructed: a command box sits
 * above a result box, inside a MaxHeightNestedScrollView, which is handed to the CollapsibleLayout
 * together with a fixed bash icon. onBind then changes only the title, whether the row can expand,
 * and the two texts. Because holders are reused, every bind overwrites all of these values rather
 * than only the ones that changed.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.ViewGroup.LayoutParams
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R
import com.galnetra.work.aichat.view.CollapsibleLayout
import com.galnetra.work.aichat.view.MaxHeightNestedScrollView

class CollapsibleAttributesViewHolder(pageTrackInfo: PageTrackInfo, private val collapsibleLayout: CollapsibleLayout):
BindableViewHolder<BashItem>(collapsibleLayout, pageTrackInfo){
    /**
     * toInt truncates the converted stroke width toward zero, so the border uses whole pixels
     * only.
     */
    private val dividerWidth = AppUtils.dpToPx(.5).toInt()
    /**
     * The corner radius and the padding come from the same dimension resource, so the rounding
     * always matches the inset of the text.
     */
    private val cornerRadius =
        itemView.resources.getDimensionPixelOffset(R.dimen.dimen_standard_s2).toFloat()
    private val padding = itemView.resources.getDimensionPixelOffset(R.dimen.dimen_standard_s2)

    /**
     * The command box gets a different fill colour from the result box so the two can be told
     * apart; both share the text style and border.
     */
    private val nameView: AppCompatTextView = AppCompatTextView(itemView.context).apply {
        setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        setPadding(padding, padding, padding, padding)

        background = GradientDrawable().apply {
            setColor(ContextCompat.getColor(context, R.color.color_EDEDEE))
            setCornerRadius(cornerRadius)
            setStroke(dividerWidth, ContextCompat.getColor(context, R.color.accio_outline_light_grey))
        }
    }
    private val valueView: AppCompatTextView = AppCompatTextView(itemView.context).apply {
        setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        setPadding(padding, padding, padding, padding)
        background = GradientDrawable().apply {
            setColor(ContextCompat.getColor(context, R.color.color_FAFAFA))
            setCornerRadius(cornerRadius)
            setStroke(dividerWidth, ContextCompat.getColor(context, R.color.accio_outline_light_grey))
        }
    }

    /**
     * Kotlin runs property initialisers and init blocks in declaration order, so this block must
     * stay below nameView, valueView and padding, which it uses.
     */
    init {
        val content = LinearLayout(itemView.context).apply {
            orientation = LinearLayout.VERTICAL
            // Only the command box has a bottom margin, which leaves a gap equal to the padding
            // between the two boxes.
            addView(nameView, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = padding })
            addView(valueView, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        // The scroll view, not the column, becomes the collapsible content, so long output scrolls
        // inside the row.
        val scrollView = MaxHeightNestedScrollView(itemView.context).apply {
            addView(content)
        }
        collapsibleLayout.setCollapseContentView(scrollView)
        // The icon is set once here rather than in onBind, since this holder shows only bash
        // items.
        collapsibleLayout.setIconRes(ToolIconHelper.toolNameToDrawable("bash"))
    }

    /**
     * Both texts are assigned even when the row cannot expand, so a recycled holder never keeps
     * the previous item's command or result.
     */
    override fun onBind(model: BashItem) {
        collapsibleLayout.setTitle(model.displayText)
        // An empty command and result make the row non-expandable, leaving only the title.
        collapsibleLayout.setExpandable(model.command.isNotEmpty() || model.result.isNotEmpty())
        nameView.text = model.command
        valueView.text = model.result
    }
}
