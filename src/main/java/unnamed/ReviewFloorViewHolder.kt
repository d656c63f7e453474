/*
 * Binds a ReviewFloor to its view. bind keeps the model in floor, then either shows the skeleton
 * or fills the title, tab labels and tab visibility and picks the product section, falling back to
 * the store one. showProduct and showStore share one card adapter and one pair of rating views, so
 * a tab switch swaps the adapter's data and which rating view is visible, while selectTab restyles
 * both tabs together. The click listeners are set once in init and read floor when tapped, so they
 * act on the last bound model.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.graphics.Typeface
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.product.detail.floor.review.ReviewsModalFragment

/**
 * The review floor on the product detail page: a skeleton while loading, then the product and
 * store tabs (each shown only when its section exists, product first), the selected section's
 * rating header and a horizontal row of its review cards. The header opens the full reviews sheet.
 */
class ReviewFloorViewHolder(
    itemView: View,
    floorContext: FloorContext,
    pageTrackInfo: PageTrackInfo,
) : AbstractFloorViewHolder<ReviewFloor>(itemView, floorContext, pageTrackInfo) {

    /**
     * The binding is made once per holder and reused across every bind of recycled items.
     */
    private val binding = ReviewFloorBinding.bind(itemView)
    /**
     * One adapter serves both sections, so a tab switch replaces its data instead of creating a
     * new list.
     */
    private val reviewAdapter = ReviewCardAdapter(verticalScroll = false)
    /**
     * Null until the first bind, so a tap before any bind does nothing.
     */
    private var floor: ReviewFloor? = null

    init {
        // The reviews row scrolls horizontally and is not reversed.
        binding.recyclerReviews.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
        binding.recyclerReviews.adapter = reviewAdapter
        binding.layoutHeader.setOnClickListener { openReviewsModal() }
        // A tap on a tab whose section is null does nothing; bind also hides that tab.
        binding.tabProductReviews.setOnClickListener { floor?.productReviews?.let(::showProduct) }
        binding.tabStoreReviews.setOnClickListener { floor?.storeReviews?.let(::showStore) }
    }

    override fun bind(model: ReviewFloor) {
        super.bind(model)
        floor = model
        // The loading branch returns early and leaves the tabs, rating views and adapter data from
        // any earlier bind as they were.
        if (model.isLoading) {
            binding.skeletonView.visibility = View.VISIBLE
            binding.skeletonView.startAnimation()
            binding.dataContainer.visibility = View.GONE
            return
        }
        // The animation is stopped because a recycled holder may have last shown a loading floor.
        binding.skeletonView.stopAnimation()
        binding.skeletonView.visibility = View.GONE
        binding.dataContainer.visibility = View.VISIBLE
        binding.tvReviewsTitle.text = model.title ?: "Reviews"
        val product = model.productReviews
        val store = model.storeReviews
        binding.tabProductReviews.visibility = if (product == null) View.GONE else View.VISIBLE
        binding.tabStoreReviews.visibility = if (store == null) View.GONE else View.VISIBLE
        // The "{{0}}" placeholder takes the section's count, so a totalCount of 12 becomes "12";
        // an absent section gives "0", but its tab is hidden.
        binding.tvProductReviews.text = itemView.context.getString(R.string.detail_reviews_product_reviews)
            .replace("{{0}}", (product?.totalCount ?: 0).toString())
        binding.tvStoreReviews.text = itemView.context.getString(R.string.detail_reviews_store_reviews)
            .replace("{{0}}", (store?.totalCount ?: 0).toString())
        // The product section wins when both exist. With neither, no tab is selected.
        when {
            product != null -> showProduct(product)
            store != null -> showStore(store)
        }
    }

    private fun showProduct(data: ProductReviews) {
        selectTab(product = true)
        binding.productRatingView.visibility = View.VISIBLE
        binding.storeRatingView.visibility = View.GONE
        binding.productRatingView.refresh(data.rating)
        reviewAdapter.setData(data.reviews)
    }

    private fun showStore(data: StoreReviews) {
        selectTab(product = false)
        binding.productRatingView.visibility = View.GONE
        binding.storeRatingView.visibility = View.VISIBLE
        binding.storeRatingView.refresh(data.summary, data.rating)
        reviewAdapter.setData(data.reviews)
    }

    /**
     * The selected tab gets the accent colour, bold text and a visible indicator, and the other
     * tab the reverse. INVISIBLE, unlike GONE, keeps the hidden indicator's space.
     */
    private fun selectTab(product: Boolean) {
        val context = itemView.context
        val selected = ContextCompat.getColor(context, R.color.accio_on_primary)
        val normal = ContextCompat.getColor(context, R.color.color_ff666666)
        binding.tvProductReviews.setTextColor(if (product) selected else normal)
        binding.tvProductReviews.setTypeface(null, if (product) Typeface.BOLD else Typeface.NORMAL)
        binding.tvStoreReviews.setTextColor(if (product) normal else selected)
        binding.tvStoreReviews.setTypeface(null, if (product) Typeface.NORMAL else Typeface.BOLD)
        binding.indicatorProductReviews.visibility = if (product) View.VISIBLE else View.INVISIBLE
        binding.indicatorStoreReviews.visibility = if (product) View.INVISIBLE else View.VISIBLE
    }

    private fun openReviewsModal() {
        // Without a fragment activity there is no manager to show the sheet in.
        val activity = itemView.context as? FragmentActivity ?: return
        // The comparison is true both when no model is bound (null) and when it is loading, so the
        // sheet opens only for a loaded floor.
        if (floor?.isLoading != false) return
        // The sheet is created with no arguments and shown under the tag "reviews".
        ReviewsModalFragment().show(activity.supportFragmentManager, "reviews")
    }
}
