/*
 * Shows an overall rating text with a list of per-score rows beneath it. refresh rebuilds the rows
 * from scratch, creating one StoreRatingItemView for each LatitudeScore in list order.
 */
package com.galnetra.android.product.detail.floor.review

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.galnetra.android.app.R
import unnamed.LatitudeScore

class StoreRatingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private val mTvRate: TextView
    private val mContentContainer: ViewGroup

    init {
        inflate(context, R.layout.layout_review_store_rating, this)
        mTvRate = findViewById(R.id.tv_rate)
        mContentContainer = findViewById(R.id.content_container)
    }

    fun refresh(star: String?, latitudeScores: List<LatitudeScore>?) {
        mTvRate.text = star
        // Old rows are removed before the empty check, so a null or empty list leaves the
        // container empty instead of showing stale rows.
        mContentContainer.removeAllViews()
        if (latitudeScores.isNullOrEmpty()) return
        for (latitudeScore in latitudeScores) {
            val view = StoreRatingItemView(context)
            val lp = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Every row, the last included, gets a bottom margin of the dimen_standard_s1 size to
            // space the rows apart.
            lp.bottomMargin = resources.getDimensionPixelSize(R.dimen.dimen_standard_s1)
            view.refresh(latitudeScore)
            mContentContainer.addView(view, lp)
        }
    }

}
