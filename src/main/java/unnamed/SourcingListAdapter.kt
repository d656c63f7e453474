/*
 * Shows sourcing results in a RecyclerView as a list of rows followed by one footer row. When
 * scenario is "supplier", each row is one supplier card; in any other scenario, products are
 * grouped two per row. updateState is the only way data enters. It rebuilds the rows and refreshes
 * everything when the relevant list reference changes, and otherwise rebinds only the footer when
 * loading, hasMore or error changes. Card clicks go from the card views through the holders to the
 * adapter's public callbacks, which are read at click time.
 */
package unnamed

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.product.ProductCardView
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.supplier.SupplierCardView

/**
 * 商品列表适配器
 */
class SourcingListAdapter(private val scenario: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Products in rows of two; with an odd count the last row's second item is null, e.g. 5
     * products give 3 rows, the last being (p4, null).
     */
    private val productPairs = mutableListOf<Pair<ProductCardData, ProductCardData?>>()
    private val supplierList = mutableListOf<SupplierCard>()
    private var isLoading = false
    private var hasMoreItems = true
    private var errorMessage: String? = null

    /**
     * Kept only for identity comparison in updateState: a new list instance triggers a full
     * rebuild even if its contents are equal, so callers must pass a new list to make changed
     * contents show.
     */
    private var lastProductList: List<ProductCardData>? = null
    private var lastSupplierList: List<SupplierCard>? = null

    /**
     * Holders read these when a card is clicked, so they can be assigned after binding; when one
     * is null, the click does nothing.
     */
    var onFindSimilarClick: ((ProductCardData) -> Unit)? = null
    var onSendInquiryClick: ((ProductCardData) -> Unit)? = null
    var onSupplierInquiryClick: ((SupplierCard) -> Unit)? = null

    @SuppressLint("NotifyDataSetChanged")
    fun updateState(state: SourcingListUiModel) {
        // Computed before the fields below are overwritten, since it compares the old footer
        // status with the incoming one.
        val stateChanged =
            isLoading != state.loading ||
                    hasMoreItems != state.hasMore ||
                    errorMessage != state.error

        // 更新状态
        isLoading = state.loading
        hasMoreItems = state.hasMore
        errorMessage = state.error

        // Only the list matching the scenario decides whether rows are rebuilt, but both
        // references are stored below.
        val isDataListChanged = if (scenario == "supplier") {
            lastSupplierList !== state.suppliers
        } else {
            lastProductList !== state.products
        }

        if (isDataListChanged) {
            lastProductList = state.products
            lastSupplierList = state.suppliers
            if (scenario == "supplier") {
                supplierList.clear()
                supplierList.addAll(state.suppliers)
            } else {
                productPairs.clear()
                // 将商品两两组成一组
                for (i in state.products.indices step 2) {
                    productPairs.add(
                        state.products[i] to state.products.getOrNull(i + 1)
                    )
                }
            }
            // Every row may have shifted after the rebuild, so the whole list is refreshed.
            notifyDataSetChanged()
        } else if (stateChanged) {
            // The footer is always the last position, so only it is rebound when just the loading,
            // hasMore or error status changed.
            notifyItemChanged(itemCount - 1)
        }
    }

    companion object {
        private const val TYPE_PRODUCT_PAIR = 0
        private const val TYPE_SUPPLIER = 1
        private const val TYPE_FOOTER = 2
        private const val PRODUCT_SLOT_ID = "work_product_slot"
    }

    override fun getItemCount(): Int {
        // One extra position for the footer, so the count is at least 1 even with no data.
        return if (scenario == "supplier") supplierList.size + 1 else productPairs.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // The position just past the data rows is the footer; with an empty list, position 0
            // is the footer.
            position == (if (scenario == "supplier") supplierList.size else productPairs.size) -> TYPE_FOOTER
            scenario == "supplier" -> TYPE_SUPPLIER
            else -> TYPE_PRODUCT_PAIR
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_PRODUCT_PAIR -> ProductPairViewHolder(parent)
            TYPE_SUPPLIER -> SupplierViewHolder(parent)
            else -> FooterViewHolder(parent)
        }
    }

    /**
     * The holder type comes from getItemViewType, so the position always indexes into the list
     * matching that type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ProductPairViewHolder -> {
                val (left, right) = productPairs[position]
                holder.bindPair(left, right)
            }

            is SupplierViewHolder -> {
                holder.bind(supplierList[position])
            }

            is FooterViewHolder -> {
                holder.bind(isLoading, hasMoreItems, errorMessage)
            }
        }
    }

    /**
     * Inner so its click lambdas can read the adapter's callback properties.
     */
    inner class ProductPairViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.layout_product_pair, parent, false)
    ) {
        private val leftContainer: FrameLayout = itemView.findViewById(R.id.container_left)!!
        private val rightContainer: FrameLayout = itemView.findViewById(R.id.container_right)!!

        /**
         * Each holder builds its two cards once, with find-similar hidden, and attaches them to
         * the inflated containers; later bindings reuse them.
         */
        private val leftCard: ProductCardView = ProductCardView(itemView.context).apply {
            showFindSimilar = false
            leftContainer.addView(this, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT
            ))
        }
        private val rightCard: ProductCardView = ProductCardView(itemView.context).apply {
            showFindSimilar = false
            rightContainer.addView(this, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT
            ))
        }

        private var leftProduct: ProductCardData? = null
        private var rightProduct: ProductCardData? = null

        init {
            // The current product is read when the click happens; before the first bind, or when
            // the adapter callback is null, the click does nothing.
            leftCard.onFindSimilarClick = {
                leftProduct?.let(onFindSimilarClick ?: {})
            }
            rightCard.onFindSimilarClick = {
                rightProduct?.let(onFindSimilarClick ?: {})
            }
            leftCard.onSendInquiryClick = {
                leftProduct?.let(onSendInquiryClick ?: {})
            }
            rightCard.onSendInquiryClick = {
                rightProduct?.let(onSendInquiryClick ?: {})
            }
        }

        fun bindPair(left: ProductCardData, right: ProductCardData?) {
            leftProduct = left
            rightProduct = right
            leftCard.bind(left, PRODUCT_SLOT_ID)

            // A row with no second product hides the right container; rightProduct is null then,
            // so clicks on the hidden card are ignored.
            if (right != null) {
                rightContainer.visibility = View.VISIBLE
                rightCard.bind(right, PRODUCT_SLOT_ID)
            } else {
                rightContainer.visibility = View.GONE
            }
        }
    }

    inner class SupplierViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        FrameLayout(parent.context).apply {
            /**
             * The root is built in code, with a bottom margin from a dimension resource that
             * spaces the supplier cards apart.
             */
            layoutParams = RecyclerView.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = parent.context.resources.getDimensionPixelOffset(R.dimen.dimen_standard_s1)
            }
        }
    ) {
        private val cardView: SupplierCardView = SupplierCardView(itemView.context).apply {
            (itemView as FrameLayout).addView(this, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT
            ))
        }
        private var data: SupplierCard? = null
        init {
            // Uses the item from the latest bind, so a recycled holder always reports the supplier
            // it currently shows.
            cardView.onSendInquiryClick = {
                data?.let(onSupplierInquiryClick ?: {})
            }
        }
        fun bind(item: SupplierCard) {
            data = item
            cardView.bind(item, "work_supplier_slot")
        }
    }

    /**
     * Not inner, since it gets all of its state through bind.
     */
    class FooterViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.layout_sourcing_list_footer, parent, false)
    ) {
        private val progressBar = itemView.findViewById<ProgressBar>(R.id.progress_bar)!!
        private val statusText = itemView.findViewById<TextView>(R.id.tv_status)!!

        fun bind(loading: Boolean, hasMore: Boolean, error: String?) {
            // The cases are checked in order: loading wins over an error, an error wins over "no
            // more". For an error, a fixed string resource is shown, not the error text.
            when {
                loading -> {
                    progressBar.visibility = View.VISIBLE
                    statusText.visibility = View.GONE
                }

                error != null -> {
                    progressBar.visibility = View.GONE
                    statusText.visibility = View.VISIBLE
                    statusText.text = itemView.context.getString(R.string.work_sourcing_load_failed)
                }

                !hasMore -> {
                    progressBar.visibility = View.GONE
                    statusText.visibility = View.VISIBLE
                    statusText.text = itemView.context.getString(R.string.work_sourcing_no_more)
                }

                else -> {
                    // 有更多数据时隐藏footer
                    progressBar.visibility = View.GONE
                    statusText.visibility = View.GONE
                }
            }
        }
    }
}
