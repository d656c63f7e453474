/*
 * Shows a product's numeric rating as text beside a RatingBar, in a horizontal, vertically centred
 * row built from an inflated layout. refresh hides the whole row when the rating can't be parsed.
 */
package com.galnetra.android.product.detail.floor.review

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import com.galnetra.android.app.R

class ProductRatingView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val mTvRating: TextView
    private val mRatingBar: RatingBar

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        inflate(context, R.layout.layout_review_product_rating, this)
        mTvRating = findViewById(R.id.tv_rating_product)
        mRatingBar = findViewById(R.id.rating_bar_product)
    }

    /**
     * Parses the string once. Null or non-numeric input sets GONE, while "4.5" shows the original
     * text "4.5" and fills the bar to 4.5.
     */
    fun refresh(rating: String?) {
        val ratingVal = rating?.toFloatOrNull()
        if (ratingVal == null) {
            visibility = GONE
            return
        }
        visibility = VISIBLE
        this.mTvRating.text = rating
        mRatingBar.rating = ratingVal
    }
}
