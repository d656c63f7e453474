/*
 * Renders a horizontally scrolling row of group chips, where the first chip is All with a null id,
 * and tracks which chip is selected. reload replaces the tag list and rebuilds every chip view.
 * Clicks and resetToAll only restyle the existing chips, reading back the group id stored in each
 * view's tag. A null id is stored in views as the ALL_ID sentinel and mapped back to null when
 * restyling. onSelect fires only when a user click changes the selection.
 */
package com.galnetra.work.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.galnetra.android.app.R
import unnamed.AppUtils

class AccioWorkGroupTagBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : HorizontalScrollView(context, attrs, defStyle) {

    /**
     * 当用户切换标签时回调，返回 groupId（null = All）。
     */
    var onSelect: ((groupId: String?) -> Unit)? = null

    /**
     * 当前选中的 groupId，null 表示 All。
     */
    var selectedGroupId: String? = null
        private set

    private data class Tag(val id: String?, val title: String, val count: Int)

    private var tags: List<Tag> = emptyList()

    private val container = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), 0, dp(16), 0)
        clipToPadding = false
    }

    init {
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        clipToPadding = false
        addView(container, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
    }

    /**
     * 全量刷新标签行，保留当前选中（若其仍存在于 sections 中）。
     */
    fun reload(
        sections: List<Triple<String, String, Int>>,
        totalCount: Int,
        allTitle: String,
        initialSelected: String? = null
    ) {
        // initialSelected is applied only while nothing is selected, so a selection made earlier
        // survives later reloads.
        if (selectedGroupId == null && initialSelected != null) {
            selectedGroupId = initialSelected
        }
        val nextTags = buildList {
            add(Tag(null, allTitle, totalCount))
            sections.forEach { (groupId, title, count) ->
                add(Tag(groupId, title, count))
            }
        }
        tags = nextTags

        val keepId = selectedGroupId
        // A selection that no section carries any more falls back to All. For example, selected
        // "b" with sections "a" and "c" becomes null, and onSelect is not called. This must run
        // before rebuildChips, because makeChip compares each tag against selectedGroupId.
        if (keepId != null && sections.none { it.first == keepId }) {
            selectedGroupId = null
        }
        rebuildChips()
    }

    /**
     * 选中 All，等价于回到 groupId = null 状态。
     */
    fun resetToAll() {
        // Returns early when All is already selected. Like reload, this path never calls onSelect.
        if (selectedGroupId == null) return
        selectedGroupId = null
        refreshChipStyles()
    }

    private fun rebuildChips() {
        container.removeAllViews()
        tags.forEachIndexed { index, tag ->
            val view = makeChip(tag)
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Only chips after the first get a 6 dp leading gap, so the row starts flush with the
            // container's 16 dp padding.
            if (index > 0) params.marginStart = dp(6)
            container.addView(view, params)
        }
    }

    private fun makeChip(tag: Tag): TextView {
        val selected = tag.id == selectedGroupId
        return TextView(context).apply {
            text = "${tag.title} (${tag.count})"
            textSize = 12f
            includeFontPadding = false
            gravity = Gravity.CENTER
            val horizontal = dp(8)
            val vertical = dp(3)
            setPadding(horizontal, vertical, horizontal, vertical)
            setSingleLine(true)
            // A null id is stored as ALL_ID so that refreshChipStyles can tell the All chip from a
            // chip whose tag was never set.
            setTag(R.id.work_group_tag_id, tag.id ?: ALL_ID)
            applyStyle(this, selected)
            setOnClickListener { onChipClicked(tag.id) }
        }
    }

    private fun onChipClicked(groupId: String?) {
        // Clicking the chip that is already selected does nothing and does not fire onSelect.
        if (groupId == selectedGroupId) return
        selectedGroupId = groupId
        refreshChipStyles()
        onSelect?.invoke(groupId)
    }

    private fun refreshChipStyles() {
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i) as? TextView ?: continue
            val gid = child.getTag(R.id.work_group_tag_id) as? String
            val normalized = if (gid == ALL_ID) null else gid
            applyStyle(child, normalized == selectedGroupId)
        }
    }

    /**
     * The text colour is the same in both states. Only the selected chip gets a filled background
     * with 4 dp rounded corners; the others have no background.
     */
    private fun applyStyle(view: TextView, selected: Boolean) {
        view.setTextColor(AppUtils.getColorSafe(R.color.accio_on_secondary))
        view.background = if (selected) GradientDrawable().apply {
            setColor(AppUtils.getColorSafe(R.color.accio_surface_2))
            cornerRadius = dp(4).toFloat()
        } else null
    }

    /**
     * Rounds to the nearest pixel. For example, 6 dp at density 2.75 gives 16.5 + 0.5 = 17.0,
     * which becomes 17 px.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        /**
         * 推荐的 container 高度（dp）。
         */
        const val PREFERRED_HEIGHT_DP = 44

        private const val ALL_ID = "__all__"
    }
}
