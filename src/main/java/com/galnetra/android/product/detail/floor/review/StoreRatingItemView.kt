/*
 * Shows one named score as a label, its score text and a progress bar. It inflates its own layout
 * and binds one LatitudeScore through refresh.
 */
package com.galnetra.android.product.detail.floor.review

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.galnetra.android.app.R
import unnamed.LatitudeScore
import unnamed.StringNumberUtils

class StoreRatingItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    private val mTvName: TextView
    private val mScoreProgress: ProgressBar
    private val mTvScore: TextView

    init {
        inflate(context, R.layout.item_review_store_rating, this)
        gravity = Gravity.CENTER_VERTICAL
        mTvName = findViewById(R.id.tv_name)
        mScoreProgress = findViewById(R.id.score_progress)
        mTvScore = findViewById(R.id.tv_score)
    }

    fun refresh(latitudeScoreModel: LatitudeScore) {
        mTvName.text = latitudeScoreModel.latitudeName
        mTvScore.text = latitudeScoreModel.latitudeAverageScore
        // The score text is parsed to a float, scaled by ten and truncated, so "4.6" sets progress
        // 46. A null score, or a null result from the parse, gives 0.
        mScoreProgress.progress = ((latitudeScoreModel.latitudeAverageScore?.let { StringNumberUtils.toFloatOrNull(it) } ?: 0f) * 10).toInt()
    }
}
