/*
 * Binds a `UserQuery` into a chat bubble showing the query text, skills line, inline references,
 * attachments and reference cards. `onBind` drives the sub-binders in a fixed order, then sets
 * bubble and divider visibility from the parsed content. Long text can be expanded or collapsed.
 * Each message key's expanded state is kept in a companion-level set shared by every holder, so a
 * recycled holder shows the right state for whatever message it is rebound to. A long press opens
 * a copy/retry menu that forwards to the optional callbacks. Plugin ranges in the text swap the
 * bubble and fade drawables.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.query.UserQueryTextView

class MessageUserQueryViewHolder(
    itemView: View,
    pageTrackInfo: PageTrackInfo,
    private val onCopyText: ((text: String, msgId: String) -> Unit)? = null,
    private val onCopyRequestId: ((requestId: String) -> Unit)? = null,
    private val onRetry: ((messageUi: UserQuery) -> Unit)? = null
) : BindableViewHolder<UserQuery>(itemView, pageTrackInfo) {

    /**
     * Set by `updateExpandControls` from the text view. Expand and collapse clicks do nothing
     * while it is false.
     */
    private var expandable = false
    /**
     * Records which background set is applied, so `applyPluginStyle` swaps drawables only on a
     * change. It starts false, matching the default fade set in init.
     */
    private var pluginEnabled = false
    private val queryText = itemView.findViewById<UserQueryTextView>(R.id.tv_user_query)!!
    private val attachmentsContainer = itemView.findViewById<LinearLayout>(R.id.ll_user_query_attachments)!!
    private val bubbleLayout = itemView.findViewById<LinearLayout>(R.id.ll_user_query_bubble)!!
    private val skillsLayout = itemView.findViewById<LinearLayout>(R.id.ll_user_query_skills)!!
    private val skillsText = itemView.findViewById<TextView>(R.id.tv_user_query_skills)!!
    private val skillDivider = itemView.findViewById<View>(R.id.v_user_query_skill_divider)!!
    private val inlineReferencesLayout = itemView.findViewById<LinearLayout>(R.id.ll_user_query_inline_references)!!
    // Resized to the query text's maximum width while the text is expandable.
    private val textContentFrame = itemView.findViewById<View>(R.id.fl_user_query_text_content)!!
    private val refCardsLayout = itemView.findViewById<LinearLayout>(R.id.ll_user_query_ref_cards)!!
    private val textFade = itemView.findViewById<View>(R.id.v_user_query_text_fade)!!
    private val expandView = itemView.findViewById<View>(R.id.tv_user_query_expand)!!
    private val collapseView = itemView.findViewById<View>(R.id.tv_user_query_collapse)!!
    /**
     * The bubble may use at most 78% of the screen width. For example, 1080 px gives 842 px.
     */
    private val maxBubbleWidth = (itemView.resources.displayMetrics.widthPixels * 0.78f).toInt()
    /**
     * Horizontal bubble padding on both sides, 28dp in all. At density 3 this is 84 px, subtracted
     * from the text's max width.
     */
    private val bubbleInset by lazy { dpToPx(14) * 2 }
    private val skillsInset by lazy { dpToPx(16) + dpToPx(6) }
    /**
     * Captured before any plugin swap, so `applyPluginStyle` can restore the layout's own
     * background.
     */
    private val defaultBubbleBackground = bubbleLayout.background
    private val userQueryColor = ContextCompat.getColor(itemView.context, R.color.work_surface_user_query)
    private val secondarySurfaceColor = ContextCompat.getColor(itemView.context, R.color.accio_surface_2)
    private val pluginBubbleBackground = GradientDrawable().apply {
        setColor(secondarySurfaceColor)
        cornerRadius = dpToPx(16).toFloat()
    }
    /**
     * Fade drawables use the same colour as their bubble so the fade blends into it.
     */
    private val defaultFadeBackground = createFadeDrawable(userQueryColor)
    private val pluginFadeBackground = createFadeDrawable(secondarySurfaceColor)
    /**
     * Inline references get the same width limit as the query text.
     */
    private val inlineReferenceBinder = InlineReferenceBinder(inlineReferencesLayout, maxBubbleWidth - bubbleInset)
    private val attachmentsBinder = AttachmentBinder(attachmentsContainer)
    private val refCardsBinder = ReferenceCardsView(refCardsLayout)

    init {
        queryText.maxWidth = maxBubbleWidth - bubbleInset
        skillsText.maxWidth = maxBubbleWidth - bubbleInset - skillsInset
        queryText.setTextColor(ContextCompat.getColor(itemView.context, R.color.accio_on_primary))

        // The text view reports when its expandability changes after layout, and the holder then
        // refreshes the fade and the expand/collapse buttons.
        queryText.onExpandableChanged = ::onExpandableChanged
        textFade.background = defaultFadeBackground
        setupLongClick()
        expandView.setOnClickListener(::onExpandClick)
        collapseView.setOnClickListener(::onCollapseClick)
    }

    /**
     * `bindQuery` runs before `bindExpandState` because `updateExpandControls` reads the text
     * view's visibility and expandability, which depend on the new text.
     */
    override fun onBind(model: UserQuery) {
        val parsed = model.parsedContent
        bindQuery(model)
        bindSkills(parsed.skillsText)
        inlineReferenceBinder.bind(parsed.formatted.inlineReferences, parsed.hasFormattedText)
        bindExpandState(model)
        bubbleLayout.visibility = if (parsed.hasAnyContent) View.VISIBLE else View.GONE
        skillDivider.visibility = if (parsed.hasSkillsWithContent) View.VISIBLE else View.GONE

        // Update margin on skillsLayout: 8dp when the skill divider is shown, 0 otherwise
        val skillsLp = (skillsLayout.layoutParams as? ViewGroup.MarginLayoutParams)
        // Layout params are reassigned only when the margin changes, which avoids a needless
        // layout pass on each rebind. For example, at density 3 the margin is 24 px.
        if (skillsLp != null) {
            val bottomMargin = if (parsed.hasSkillsWithContent) dpToPx(8) else 0
            if (skillsLp.bottomMargin != bottomMargin) {
                skillsLp.bottomMargin = bottomMargin
                skillsLayout.layoutParams = skillsLp
            }
        }

        // Bind attachments
        attachmentsBinder.bind(model.message.attachments.orEmpty())
        // Reference cards
        refCardsBinder.bindCards(model.refCards)
    }

    /**
     * Returns false, leaving the long press unconsumed, when no model is bound or there is no
     * copyable text.
     */
    private fun showContextMenu(anchor: View): Boolean {
        val model = model ?: return false
        if (!model.parsedContent.copyableText.isNotEmpty()) return false

        val context = itemView.context
        val text = model.parsedContent.copyableText
        val requestId = model.message.requestId

        // Copy sends the parsed copyable text. Retry hands back the whole model.
        val items = listOf(
            ActionMenu.ActionMenuItem(context.getString(R.string.work_copy), R.drawable.ic_work_message_copy) {
                invokeCopyText(text, model)
            },
            ActionMenu.ActionMenuItem(context.getString(R.string.work_retry), R.drawable.ic_work_home_refresh) {
                invokeRetry(model)
            },
        )

        ActionMenu(context).show(bubbleLayout, items)
        return true
    }

    private fun invokeCopyText(text: String, model: UserQuery) {
        // A null message id is passed as an empty string.
        onCopyText?.invoke(text, model.message.messageId ?: "")
    }

    private fun invokeRetry(model: UserQuery) {
        onRetry?.invoke(model)
    }

    private fun invokeCopyRequestId(requestId: String) {
        onCopyRequestId?.invoke(requestId)
    }

    private fun bindQuery(model: UserQuery) {
        val parsed = model.parsedContent
        val hasFormattedText = parsed.hasFormattedText
        queryText.visibility = if (hasFormattedText) View.VISIBLE else View.GONE
        applyPluginStyle(parsed.formatted.hasPluginRanges())
        // Three cases: no formatted text gives an empty string, plugin ranges give the model's
        // highlighted text, and otherwise the plain display text is used.
        val updatedText = if (!hasFormattedText) "" else if (parsed.formatted.hasPluginRanges()) model.highlightedText else parsed.formatted.displayText
        queryText.text = updatedText
    }

    private fun bindSkills(skills: String) {
        skillsLayout.visibility = if (skills.isNotEmpty()) View.VISIBLE else View.GONE
        // Returns early if the same text is already shown, so the view is not set again.
        if (skillsText.text.toString() == skills) return
        // An empty skills string clears the view by setting null.
        skillsText.text = if (skills.isEmpty()) null else skills
    }

    /**
     * A null key reads as collapsed.
     */
    private fun bindExpandState(model: UserQuery) {
        val key = model.messageKey
        val expanded = key.isExpanded()
        applyExpanded(expanded)
    }

    /**
     * Adds a one-shot listener that scrolls once after the next layout, when the collapsed item's
     * new size is known.
     */
    private fun scrollOnLayout() {
        itemView.addOnLayoutChangeListener(LayoutScrollListener())
    }

    private fun setupLongClick() {
        bubbleLayout.setOnLongClickListener {
            showContextMenu(bubbleLayout)
        }
    }

    private fun updateExpandControls() {
        // The text frame's minimum width is pinned to the text's max width while the text is
        // expandable, and released to 0 otherwise.
        expandable = queryText.isVisible && queryText.isExpandable
        val newMinWidth = if (expandable) queryText.maxWidth else 0
        if (textContentFrame.minimumWidth != newMinWidth) {
            textContentFrame.minimumWidth = newMinWidth
        }
        val expanded = queryText.isExpanded
        // When the text is collapsed, the fade and the expand button show. When it is expanded,
        // only the collapse button shows.
        val showFade = expandable && !expanded
        textFade.isVisible = showFade
        expandView.isVisible = showFade
        collapseView.isVisible = expandable && expanded
    }

    /**
     * The argument is ignored and the state is read back from the text view.
     */
    private fun onExpandableChanged(expandable: Boolean) {
        updateExpandControls()
    }

    private fun onExpandClick(v: View) {
        val model = model ?: return
        val key = model.messageKey
        // A missing or blank key, or text that is not expandable, leaves both the stored state and
        // the view unchanged.
        if (key.isNullOrBlank() || !expandable) return
        key.updateExpandedState(true)
        applyExpanded(true)
    }

    private fun onCollapseClick(v: View) {
        val model = model ?: return
        val key = model.messageKey
        if (key.isNullOrBlank() || !expandable) return
        key.updateExpandedState(false)
        applyExpanded(false)
        // Collapsing can shrink the item, so the list scrolls after relayout to bring the item's
        // top back into view.
        scrollOnLayout()
    }

    private fun applyExpanded(expanded: Boolean) {
        queryText.isExpanded = expanded
        updateExpandControls()
    }

    private fun dpToPx(value: Int): Int {
        val density = itemView.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 14dp at density
        // 2.625 gives 36.75, plus 0.5 is 37.25, so 37 px.
        return (value * density + 0.5f).toInt()
    }

    /**
     * The gradient runs top to bottom from fully transparent, through alpha 0xF0, to the opaque
     * colour.
     */
    private fun createFadeDrawable(color: Int): GradientDrawable {
        return GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                ColorUtils.setAlphaComponent(color, 0),
                ColorUtils.setAlphaComponent(color, 0xF0),
                color,
            ),
        )
    }

    private fun applyPluginStyle(hasPlugin: Boolean) {
        if (pluginEnabled == hasPlugin) return
        pluginEnabled = hasPlugin
        bubbleLayout.background = if (hasPlugin) pluginBubbleBackground else defaultBubbleBackground
        textFade.background = if (hasPlugin) pluginFadeBackground else defaultFadeBackground
    }

    /**
     * The set is synchronized because every holder shares it. A null key is never expanded.
     */
    private fun String?.isExpanded(): Boolean = synchronized(expandedKeys) {
        if (this == null) return false

        return expandedKeys.contains(this)
    }

    /**
     * `LinkedHashSet` iterates in insertion order, so the first element is the oldest key.
     * Re-adding a key that is already present does not move it. Returns whether the set changed.
     */
    private fun String.updateExpandedState(expanded: Boolean): Boolean = synchronized(expandedKeys) {
        if (expanded){
            if (!expandedKeys.contains(this) &&expandedKeys.size >= MAX_EXPANDED_SIZE) {
                // Remove oldest inserted item when the limit is reached.
                val iterator = expandedKeys.iterator()
                if (iterator.hasNext()) {
                    iterator.next()
                    iterator.remove()
                }
            }

            expandedKeys.add(this)
        } else {
            expandedKeys.remove(this)
        }
    }


    companion object {
        /**
         * Caps the remembered expanded keys. Adding a new key to a full set first evicts the
         * oldest one.
         */
        private const val MAX_EXPANDED_SIZE = 500
        private val expandedKeys = LinkedHashSet<String>()
    }

    class LayoutScrollListener : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int,
        ) {
            // Removed first so the scroll runs only once, on the first layout after registration.
            v.removeOnLayoutChangeListener(this)
            // Only acts when the item's direct parent is a RecyclerView.
            val recyclerView = v.parent as? RecyclerView ?: return
            // Distance from the item's top to the list's top padding. For example, top 300 and
            // padding 16 scroll by 284. A negative top scrolls back up.
            val scrollBy = v.top - recyclerView.paddingTop
            if (scrollBy != 0) {
                recyclerView.smoothScrollBy(0, scrollBy)
            }
        }
    }
}
