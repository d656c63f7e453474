/*
 * Shows review cards in a RecyclerView, picking the vertical or horizontal item layout by
 * verticalScroll. setData replaces the whole list and redraws everything, while appendReviews adds
 * cards at the end and reports only the inserted range. Each view holder binds one ReviewCardModel
 * to its rating, date, user, country flag and content views.
 */
package unnamed

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.alibaba.intl.android.picture.widget.LoadableImageView

/**
 * RecyclerView adapter for review cards.
 */
class ReviewCardAdapter(
    val verticalScroll: Boolean
) : RecyclerView.Adapter<ReviewCardAdapter.ReviewViewHolder>() {

    val reviewCards: MutableList<ReviewCardModel> = mutableListOf()

    @SuppressLint("NotifyDataSetChanged")
    fun setData(reviewCardModel: List<ReviewCardModel>?) {
        reviewCards.clear()
        // A null or empty argument still clears the existing cards, leaving the adapter empty.
        if (!reviewCardModel.isNullOrEmpty()) {
            reviewCards.addAll(reviewCardModel)
        }
        notifyDataSetChanged()
    }

    fun appendReviews(reviewCardModel: List<ReviewCardModel>?) {
        if (!reviewCardModel.isNullOrEmpty()) {
            reviewCards.addAll(reviewCardModel)
            // The start index is the old size: 3 existing cards plus 2 new ones gives size 5, so
            // the range starts at 5 - 2 = 3. Null or empty input notifies nothing.
            notifyItemRangeInserted(
                reviewCards.size - reviewCardModel.size,
                reviewCardModel.size
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReviewViewHolder {
        // Every item uses the same view type, so the layout depends only on the constructor flag.
        val layoutId = if (verticalScroll) {
            R.layout.item_review_card_vertical
        } else {
            R.layout.item_review_card_horizontal
        }
        val view = LayoutInflater.from(parent.context)
            .inflate(layoutId, parent, false)
        return ReviewViewHolder(view)
    }

    override fun onBindViewHolder(holder: ReviewViewHolder, position: Int) {
        holder.bind(reviewCards[position])
    }

    override fun getItemCount(): Int = reviewCards.size

    inner class ReviewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ratingBar: RatingBar = itemView.findViewById(R.id.rating_bar)
        val tvDate: TextView = itemView.findViewById(R.id.tv_date)
        val tvUsername: TextView = itemView.findViewById(R.id.tv_username)
        val tvUserCountry: TextView = itemView.findViewById(R.id.tv_user_country)
        val imgCountryFlag: LoadableImageView = itemView.findViewById(R.id.img_country_flag)
        val tvReviewContent: TextView = itemView.findViewById(R.id.tv_review_content)

        fun bind(model: ReviewCardModel) {
            // rating is a string; a null or non-numeric value shows zero stars.
            ratingBar.rating = model.rating?.toFloatOrNull() ?: 0f
            tvDate.text = model.date
            tvUsername.text = model.username

            // Visibility is set on both branches because a recycled holder may still carry the
            // previous card's state.
            if (model.countryFlagUrl.isNullOrEmpty()) {
                imgCountryFlag.visibility = View.GONE
            } else {
                imgCountryFlag.load(model.countryFlagUrl)
                imgCountryFlag.visibility = View.VISIBLE
            }

            tvUserCountry.text = model.country
            tvReviewContent.text = model.content
        }
    }
}
