/*
 * Draws a row of tab labels over the gallery, one per media group, with a slider bar under the
 * selected label. initTabs builds one TextView per TabInfo and places the slider once the strip
 * has been laid out. updateCurrentIndex maps a flat pager position to a tab and a position inside
 * that tab. A click on a label reports that tab's startIndex through the listener. The shared
 * fields selectedTabIndex and currentIndexInGroup drive both the label texts and where the slider
 * goes.
 */
package com.galnetra.android.product.detail.floor.product.gallery

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.Dimension

import com.galnetra.android.app.R

class MediaTabIndicatorView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * startIndex is the flat position of the group's first item, and count is how many items the
     * group has.
     */
    data class TabInfo(
        val name: String,
        val count: Int,
        val startIndex: Int,
    )

    /**
     * Receives the flat position that the pager should jump to.
     */
    interface OnTabClickListener {
        fun onTabClick(flatIndex: Int)
    }

    private val tabStrip: LinearLayout
    private val slider: View
    private val tabViews = mutableListOf<TextView>()
    private val tabs = mutableListOf<TabInfo>()
    /**
     * Index into both tabs and tabViews, which share the same order.
     */
    private var selectedTabIndex = 0
    /**
     * Zero-based position inside the selected group; the label shows it plus one.
     */
    private var currentIndexInGroup = 0
    private var listener: OnTabClickListener? = null
    /**
     * Kept so that a new slide can cancel one that is still running.
     */
    private var sliderAnimator: ValueAnimator? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_media_tab_indicator, this, true)
        tabStrip = findViewById(R.id.media_tab_strip)
        slider = findViewById(R.id.media_tab_slider)
    }

    /**
     * Rebuilds everything from scratch, so calling it again replaces the old tabs instead of
     * adding to them.
     */
    fun initTabs(tabInfoList: List<TabInfo>) {
        tabs.clear()
        tabViews.clear()
        tabStrip.removeAllViews()
        tabs.addAll(tabInfoList)

        // With no tabs, or one tab holding at most one item, the indicator has nothing to show. It
        // returns before any label is created, so tabViews stays empty while tabs still holds the
        // list.
        if (tabs.isEmpty() || (tabs.size == 1 && tabs[0].count <= 1)) {
            visibility = View.GONE
            return
        }
        visibility = View.VISIBLE

        for (i in tabs.indices) {
            val tv = createTabTextView(i)
            tabViews.add(tv)
            tabStrip.addView(tv)
        }

        selectedTabIndex = 0
        currentIndexInGroup = 0
        updateTabTexts()
        // The slider needs the labels' measured left and width, so placing it waits for the first
        // layout pass. The listener removes itself so this runs only once.
        tabStrip.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                tabStrip.viewTreeObserver.removeOnGlobalLayoutListener(this)
                if (tabViews.isNotEmpty()) moveSliderTo(tabViews[selectedTabIndex], false)
            }
        })
    }

    fun setOnTabClickListener(l: OnTabClickListener) {
        listener = l
    }

    /**
     * Walks the tabs and subtracts each count until the position falls inside one. Example: Photos
     * with 3 items and Video with 1; flat 3 fails 3 < 3, becomes 0, and matches Video at index 0.
     * A position past the total changes nothing.
     */
    fun updateCurrentIndex(flatPosition: Int) {
        var pos = flatPosition
        for (i in tabs.indices) {
            val tab = tabs[i]
            if (pos < tab.count) {
                val prevTab = selectedTabIndex
                selectedTabIndex = i
                currentIndexInGroup = pos
                updateTabTexts()
                // The text is updated on every call to show the new n/count, but the slider moves
                // only when the tab itself changes.
                if (prevTab != selectedTabIndex) {
                    moveSliderTo(tabViews[selectedTabIndex], true)
                }
                return
            }
            pos -= tab.count
        }
    }

    private fun createTabTextView(index: Int): TextView {
        val tv = TextView(context)
        val hPad = dp(12)
        tv.setPadding(hPad, 0, hPad, 0)
        tv.gravity = Gravity.CENTER
        tv.setTextSize(Dimension.SP, 11f)
        tv.includeFontPadding = false
        tv.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
        )
        tv.setOnClickListener {
            // Clicking the tab that is already selected does nothing, so the listener is not
            // called.
            if (selectedTabIndex == index) return@setOnClickListener
            selectedTabIndex = index
            // A click jumps to the group's first item, so the in-group counter starts again at 0.
            currentIndexInGroup = 0
            updateTabTexts()
            moveSliderTo(tv, true)
            listener?.onTabClick(tabs[index].startIndex)
        }
        return tv
    }

    @SuppressLint("SetTextI18n")
    private fun updateTabTexts() {
        tabViews.forEachIndexed { i, tv ->
            val tab = tabs[i]
            val isSelected = i == selectedTabIndex
            if (isSelected) {
                tv.setTextColor(0xFF222222.toInt())
                tv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD)
                // Example: currentIndexInGroup 1 in a group of 3 shows "Photos 2/3". A group with
                // one item shows only its name.
                if (tab.count > 1) tv.text = "${tab.name} ${currentIndexInGroup + 1}/${tab.count}"
                else tv.text = tab.name
            } else {
                tv.setTextColor(0xCCFFFFFF.toInt())
                tv.setTypeface(android.graphics.Typeface.DEFAULT)
                tv.text = tab.name
            }
        }
    }

    /**
     * Posting defers the read of the target's left and width until after any pending layout.
     */
    private fun moveSliderTo(target: View, animate: Boolean) {
        target.post {
            val tx = target.left
            val tw = target.width
            if (!animate) {
                (slider.layoutParams as LayoutParams).apply { width = tw; marginStart = tx }
                // Setting the same params object again makes the view lay out with the changed
                // values.
                slider.layoutParams = slider.layoutParams
                return@post
            }
            val lp = slider.layoutParams as LayoutParams
            // The slide starts from wherever the slider is now, so a slide that is cut short
            // carries on from its current spot.
            val startX = lp.marginStart
            val startW = lp.width
            sliderAnimator?.cancel()
            sliderAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 200
                interpolator = DecelerateInterpolator()
                addUpdateListener { anim ->
                    val f = anim.animatedValue as Float
                    (slider.layoutParams as LayoutParams).apply {
                        // Linear blend from the start to the target. Example: startX 0, tx 100, f
                        // 0.5 gives marginStart 50.
                        marginStart = startX + ((tx - startX) * f).toInt()
                        width = startW + ((tw - startW) * f).toInt()
                    }
                    slider.layoutParams = slider.layoutParams
                }
                start()
            }
        }
    }

    /**
     * Converts dp to pixels for the current screen density, dropping any fraction.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}
