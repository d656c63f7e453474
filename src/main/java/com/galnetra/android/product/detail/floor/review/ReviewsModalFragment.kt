/*
 * Presents a bottom sheet with product and store review tabs over one RecyclerView that joins a
 * rating header to a list of review cards. initViews shows only the tabs whose data exists in the
 * ReviewFloor and opens the first one available. switchTab restyles the tabs, swaps the header
 * type, replaces the card list and resets paging. Settling the scroll on the last item calls
 * loadMoreCards, which fetches the next page for the current tab in a fragment-bound task.
 * handleLoadMoreSuccess then drops responses whose tab or page no longer match and appends the
 * parsed cards.
 */
package com.galnetra.android.product.detail.floor.review

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.product.detail.base.BaseModalBottomSheetFragment
import com.alibaba.fastjson.JSONArray
import com.alibaba.intl.android.header.utils.ScreenUtils
import unnamed.DplLogger
import unnamed.FloorContext
import unnamed.ProductDetailGateway
import unnamed.ProductReviews
import unnamed.ReviewCardAdapter
import unnamed.ReviewFloor
import unnamed.ReviewParser
import unnamed.StoreReviews

class ReviewsModalFragment : BaseModalBottomSheetFragment<ReviewFloor>() {

    companion object {
        private const val TAG = "ReviewsModalFragment-log"
        /**
         * Number of reviews requested per load-more call.
         */
        private const val PAGE_SIZE = 10
    }

    /**
     * Resolved on first access, which happens inside the first loadMoreCards job.
     */
    private val floorContext: FloorContext by lazy { viewModel.getFloorContext() }

    private lateinit var tabProductReviews: View
    private lateinit var tabStoreReviews: View
    private lateinit var tvProductReviews: TextView
    private lateinit var tvStoreReviews: TextView
    private lateinit var indicatorProductReviews: View
    private lateinit var indicatorStoreReviews: View
    private lateinit var recyclerReviews: RecyclerView

    /**
     * Prevents overlapping fetches: set before a request starts and cleared in its onComplete
     * callback.
     */
    private var isLoadingMoreData: Boolean = false

    /** 0: product tab; 1: store tab */
    private var currentTabIndex: Int = 0
    /**
     * Next page number to request. It is reset to 2 on every tab switch, so the first fetch for a
     * tab asks for page 2 while the cards shown first come from the floor model.
     */
    private var currentPageIndex: Int = 2

    /**
     * Supplies zero or one rating header ahead of the cards in the ConcatAdapter.
     */
    private val headerAdapter = TabHeaderAdapter()
    private val reviewAdapter = ReviewCardAdapter(verticalScroll = true)
    private val scrollListener = ReviewScrollListener()

    override fun getContentLayoutRes(): Int = R.layout.content_reviews_modal

    override fun getTitle(): String = this.floorModel.title ?: "Reviews"

    override fun initContent(view: View) {
        initViews(view)
    }

    /**
     * Picks the first ReviewFloor among the view model's floors, or null when there is none.
     */
    override fun getModel() = viewModel.getFloorModels().firstOrNull { it is ReviewFloor } as ReviewFloor?

    private fun initViews(contentView: View) {
        tabProductReviews = contentView.findViewById<LinearLayout>(R.id.tab_product_reviews).apply {
            // A tab is hidden when its review block is missing, so its click handler, which
            // dereferences that block in switchTab, can't be reached from the screen.
            visibility = if (floorModel.productReviews == null) View.GONE else View.VISIBLE
            setOnClickListener {
                // Clicking the tab that is already selected does nothing, which keeps the list and
                // page counter intact.
                if (currentTabIndex != 0) {
                    switchTab(0, floorModel)
                }
            }
        }

        tabStoreReviews = contentView.findViewById<LinearLayout>(R.id.tab_store_reviews).apply {
            visibility = if (floorModel.storeReviews == null) View.GONE else View.VISIBLE
            setOnClickListener {
                if (currentTabIndex != 1) {
                    switchTab(1, floorModel)
                }
            }
        }

        tvProductReviews = contentView.findViewById<TextView>(R.id.tv_product_reviews).apply {
            // The {{0}} placeholder is replaced by the block's total count, or by 0 when the block
            // is absent; a total of 37 puts "37" in its place.
            text = context.getString(R.string.detail_reviews_product_reviews).replace(
                "{{0}}", (floorModel.productReviews?.totalCount ?: 0).toString()
            )
        }
        tvStoreReviews = contentView.findViewById<TextView>(R.id.tv_store_reviews).apply {
            text = context.getString(R.string.detail_reviews_store_reviews).replace(
                "{{0}}", (floorModel.storeReviews?.totalCount ?: 0).toString()
            )
        }

        indicatorProductReviews = contentView.findViewById(R.id.indicator_product_reviews)
        indicatorStoreReviews = contentView.findViewById(R.id.indicator_store_reviews)

        recyclerReviews = contentView.findViewById<RecyclerView>(R.id.recycler_reviews).apply {
            layoutManager = LinearLayoutManager(context)
            // The header comes before the cards, so the last adapter position is the last card or,
            // with no cards, the header.
            adapter = ConcatAdapter(headerAdapter, reviewAdapter)
            addOnScrollListener(scrollListener)
        }

        // The product tab is chosen when both blocks exist. With neither, no tab is selected and
        // the list stays empty.
        if (floorModel.productReviews != null) {
            switchTab(0, floorModel)
        } else if (floorModel.storeReviews != null) {
            switchTab(1, floorModel)
        }
    }

    /**
     * Bolds and colours the product label, greys the store label and moves the indicator. It then
     * switches the header and replaces the cards with the product block's first batch.
     */
    private fun showProductTab(data: ProductReviews) {
        val context = requireContext()
        tvProductReviews.setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
        tvProductReviews.setTypeface(null, Typeface.BOLD)
        tvStoreReviews.setTextColor(ContextCompat.getColor(context, R.color.color_ff666666))
        tvStoreReviews.setTypeface(null, Typeface.NORMAL)
        indicatorProductReviews.setVisibility(View.VISIBLE)
        indicatorStoreReviews.setVisibility(View.INVISIBLE)
        headerAdapter.showProductTab()
        reviewAdapter.setData(data.reviews)
    }

    private fun showStoreTab(data: StoreReviews) {
        val context = requireContext()
        tvStoreReviews.setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
        tvStoreReviews.setTypeface(null, Typeface.BOLD)
        tvProductReviews.setTextColor(ContextCompat.getColor(context, R.color.color_ff666666))
        tvProductReviews.setTypeface(null, Typeface.NORMAL)
        indicatorStoreReviews.setVisibility(View.VISIBLE)
        indicatorProductReviews.setVisibility(View.INVISIBLE)
        headerAdapter.showStoreTab()
        reviewAdapter.setData(data.reviews)
    }

    /**
     * Stores the index before showing the tab, so the header, paging and hasMoreData all read the
     * new tab. Any index other than 0 is treated as the store tab.
     */
    private fun switchTab(newIndex: Int, floorModel: ReviewFloor) {
        currentTabIndex = newIndex
        currentPageIndex = 2
        if (newIndex == 0) {
            showProductTab(floorModel.productReviews!!)
        } else { // newIndex == 1
            showStoreTab(floorModel.storeReviews!!)
        }
    }

    private fun loadMoreCards() {
        // Skips the request when the adapter already holds the tab's total or a request is in
        // flight.
        if (!hasMoreData() || isLoadingMoreData) {
            return
        }
        isLoadingMoreData = true
        // Tab and page are captured now so the success callback can tell whether the response
        // still belongs to what is on screen.
        val tabIndex = currentTabIndex
        val pageIndex = currentPageIndex
        // The request runs in a job tied to this fragment. The tabs differ only in which gateway
        // method is called; both get the same product, page, size, tracking and supplier
        // arguments.
        android.nirvana.core.async.TaskFactory.forSupportFragmentJob(this) {
            val service = ProductDetailGateway.getInstance()
            if (tabIndex == 0) {
                service.fetchMoreProductReviews(
                    floorContext.productId,
                    pageIndex,
                    PAGE_SIZE,
                    floorContext.trackingId,
                    floorContext.supplier?.supplierAliId?.toString()
                )
            } else {
                service.fetchMoreStoreReviews(
                    floorContext.productId,
                    pageIndex,
                    PAGE_SIZE,
                    floorContext.trackingId,
                    floorContext.supplier?.supplierAliId?.toString()
                )
            }
        }.onSuccess {
            handleLoadMoreSuccess(tabIndex, pageIndex, it)
        }.onError { error ->
            DplLogger.logDebug(TAG, "loadMoreCards error: $error")
        }.onComplete {
            // Cleared here rather than in onSuccess, so a response dropped as stale or empty still
            // lets the next request go out.
            isLoadingMoreData = false
        }.execute()
    }

    private fun handleLoadMoreSuccess(
        oldTabIndex: Int,
        oldPageIndex: Int,
        response: JSONArray?
    ) {
        // A tab switch during the request changes the tab or resets the page to 2, so the response
        // is discarded. For example, fetch page 3 on the product tab, switch to store, and those
        // product cards never reach the store list.
        if (oldTabIndex != currentTabIndex || oldPageIndex != currentPageIndex) {
            return
        }
        // Advances even when the page turns out empty, so the next attempt asks for the following
        // page instead of repeating this one.
        currentPageIndex++

        if (response == null || response.isEmpty()) {
            return
        }

        // Parsed cards go to the end of the list; nothing changes if parsing yields null or an
        // empty list.
        val data = ReviewParser.parseReviews(response)
        if (data.isNullOrEmpty()) {
            return
        }
        reviewAdapter.appendReviews(data)
    }

    private fun hasMoreData(): Boolean {
        // Counts only review cards, because the header sits in a separate adapter. A total of 25
        // with 20 cards loaded allows another page, while a missing block gives 0 and stops
        // paging.
        val realTotalCount = if (currentTabIndex == 0) floorModel.productReviews?.totalCount ?: 0
        else floorModel.storeReviews?.totalCount ?: 0
        return reviewAdapter.itemCount < realTotalCount
    }

    /**
     * Holds at most one item: the rating header for the selected tab, present only when that tab's
     * block has a rating.
     */
    inner class TabHeaderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val productViewType = 0
        private val storeViewType = 1

        private var showingProductTab: Boolean = true

        /**
         * A full refresh is used because both the item count and the view type change with the
         * tab.
         */
        @SuppressLint("NotifyDataSetChanged")
        fun showProductTab() {
            showingProductTab = true
            notifyDataSetChanged()
        }

        @SuppressLint("NotifyDataSetChanged")
        fun showStoreTab() {
            showingProductTab = false
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            if (showingProductTab) {
                return if (floorModel.productReviews?.rating != null) 1 else 0
            } else {
                return if (floorModel.storeReviews?.rating != null) 1 else 0
            }
        }

        /**
         * The view type follows the selected tab rather than the position, so onCreateViewHolder
         * builds the matching rating view.
         */
        override fun getItemViewType(position: Int): Int {
            return if (showingProductTab) productViewType else storeViewType
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ProductRatingViewHolder) {
                // Binding happens only when getItemCount returned 1, which requires the selected
                // tab's block to exist.
                holder.bindProduct(floorModel.productReviews!!)
            } else if (holder is StoreRatingViewHolder) {
                holder.bindStore(floorModel.storeReviews!!)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val context = parent.context
            val params = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT
            )
            // Each header gets an 8 dp margin on every side, converted to pixels.
            val verticalMargin = ScreenUtils.dp2px(8F)
            val horizontalMargin = ScreenUtils.dp2px(8F)
            params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin)
            return if (viewType == productViewType) {
                ProductRatingView(context!!).apply {
                    layoutParams = params
                }.let { ProductRatingViewHolder(it) }
            } else if (viewType == storeViewType) {
                StoreRatingView(context!!).apply {
                    layoutParams = params
                }.let { StoreRatingViewHolder(it) }
            } else {
                // Only the two view types returned by getItemViewType are expected here.
                throw IllegalArgumentException("Invalid view type")
            }
        }

        inner class ProductRatingViewHolder(val productRatingView: ProductRatingView) :
            RecyclerView.ViewHolder(productRatingView) {
            fun bindProduct(product: ProductReviews) {
                // Passes the raw rating string; ProductRatingView hides itself if the string isn't
                // numeric.
                productRatingView.refresh(product.rating)
            }
        }

        inner class StoreRatingViewHolder(val storeRatingView: StoreRatingView) :
            RecyclerView.ViewHolder(storeRatingView) {
            fun bindStore(store: StoreReviews) {
                storeRatingView.refresh(store.summary, store.rating)
            }
        }
    }

    private inner class ReviewScrollListener : RecyclerView.OnScrollListener() {

        /**
         * True when the last adapter position, the final card or the lone header, is at least
         * partly on screen.
         */
        private val RecyclerView.isLastItemVisible: Boolean
            get() {
                val layoutManager = recyclerReviews.layoutManager as LinearLayoutManager
                return layoutManager.findLastVisibleItemPosition() == layoutManager.itemCount - 1
            }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Loads more only once scrolling has stopped at the end. Together with the loading
            // flag, this keeps one request per settled scroll.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && recyclerView.isLastItemVisible) {
                loadMoreCards()
            }
        }
    }
}
