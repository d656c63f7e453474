/*
 * Shows one recommended product as a card with a swipeable image gallery and dot indicators,
 * title, price, MOQ, company and supplier rows, a match summary line, and chat, inquiry and
 * find-similar actions. bind fills every view from a ProductCardData and stores it with the
 * tracking ids, and later image, matches and chat clicks read that stored model back.
 * dispatchTouchEvent decides whether the parent may intercept a gesture that starts in the
 * gallery, so horizontal swipes reach the pager. A chat click starts an asynchronous open through
 * the coordinator and shows a spinner, and chatBindingRevision lets callbacks from an earlier
 * binding be ignored.
 */
package com.galnetra.work.aichat.components.markdown.items.slot.sourcing.product

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.galnetra.android.app.R
import com.galnetra.android.image.RoundImageView
import com.galnetra.android.product.base.ProductInterface
import com.galnetra.android.product.base.model.DetailPassModel
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.product.matches.MatchesDialog
import com.galnetra.work.aichat.sourcing.chat.AccioWorkSourcingChatCoordinator
import kotlin.math.abs
import unnamed.AccioDPLToast
import unnamed.AccioTracker
import unnamed.MatchesParams
import unnamed.ProductCardData
import unnamed.WorkSourcingChatIntent
import unnamed.dpToPx

/**
 * 商品推荐单卡片视图
 */
class ProductCardView(context: Context) : LinearLayout(context) {

    /**
     * Each page is a full-size, center-cropped image with a solid color foreground overlay, and
     * tapping it opens the product detail through onProductClick.
     */
    @SuppressLint("NotifyDataSetChanged")
    inner class ImageAdapter : RecyclerView.Adapter<ImageAdapter.ImageViewHolder>() {
        private val imageUrls = mutableListOf<String>()

        inner class ImageViewHolder(val imageView: ProductImageView) : RecyclerView.ViewHolder(imageView)

        /**
         * The foreground property set below exists on View only from API 23.
         */
        @RequiresApi(23)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
            val drawable = GradientDrawable()
            // context here is the outer card's context, not the parent passed to this method.
            drawable.setColor(ContextCompat.getColor(context, R.color.color_0A000000))
            val imageView = ProductImageView(parent.context).apply {
                foreground = drawable
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundResource(R.color.color_F6F6F7)
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // onProductClick returns at once if bind has not yet stored a model.
                setOnClickListener {
                    onProductClick()
                }
            }
            return ImageViewHolder(imageView)
        }

        override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
            holder.imageView.load(imageUrls[position])
        }

        override fun getItemCount(): Int = imageUrls.size

        /**
         * The adapter keeps its own list, so later changes to the caller's list are not seen until
         * setData runs again; every page is refreshed, not just changed ones.
         */
        fun setData(urls: List<String>) {
            imageUrls.clear()
            imageUrls.addAll(urls)
            notifyDataSetChanged()
        }
    }

    /**
     * Keeps currentPosition in step with the pager so that bindIndicator can select the right dot
     * when it rebuilds them.
     */
    inner class PageChangeCallback : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            currentPosition = position
            updateIndicatorSelection(position)
        }
    }

    private val imageGalleryAdapter = ImageAdapter()
    private val onPageChangeCallback = PageChangeCallback()
    private var currentPosition = 0
    private var model: ProductCardData? = null
    /**
     * Non-null only for Alibaba-source products that have both a company id and a supplier ali id;
     * see toChatIntent.
     */
    private var chatIntent: WorkSourcingChatIntent? = null
    /**
     * True for Alibaba products and for 1688 products with positive numeric chat ids; the chat
     * icon and spinner are hidden whenever this is false.
     */
    private var showChatAction: Boolean = false
    /**
     * Set while a chat open is pending; onChatClick ignores taps while it is true.
     */
    private var isChatLoading: Boolean = false
    /**
     * Gesture state, set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL.
     */
    private var isTouchInViewPager2Area = false
    private var touchStartX = 0f
    private var touchStartY = 0f
    private var trackFromPage: String = ""
    private var trackRequestId: String = ""
    private var trackConversationId: String = ""
    /**
     * Makes the horizontal-or-vertical decision happen only once per gesture.
     */
    private var directionDetermined = false
    private val touchSlop by lazy {
        ViewConfiguration.get(context).scaledTouchSlop
    }

    /**
     * Property initializers and init blocks run in declaration order, so this inflation must stay
     * above the findViewById lookups that follow, or they would find nothing and the !! would
     * throw.
     */
    init {
        orientation = VERTICAL
        setBackgroundResource(R.drawable.bg_product_card)

        LayoutInflater.from(context).inflate(R.layout.layout_product_card_item, this, true)
    }

    private val vpImageGallery: ViewPager2 = findViewById<ViewPager2>(R.id.vp_image_gallery)!!.apply {
        orientation = ViewPager2.ORIENTATION_HORIZONTAL
        adapter = imageGalleryAdapter
        registerOnPageChangeCallback(onPageChangeCallback)
    }

    private val llIndicatorContainer: LinearLayout = findViewById(R.id.ll_indicator_container)!!

    private val tvTitle: TextView = findViewById(R.id.tv_title)!!
    private val tvPrice: TextView = findViewById(R.id.tv_price)!!
    private val tvMoq: TextView = findViewById(R.id.tv_moq)!!
    private val llCompanyContainer: LinearLayout = findViewById(R.id.ll_company_container)!!
    private val ivDatasourceLogo: RoundImageView =
        findViewById(R.id.iv_datasource_logo)!!
    private val tvCompanyName: TextView = findViewById(R.id.tv_company_name)!!
    private val tvSupplierInfo: TextView = findViewById(R.id.tv_supplier_info)!!
    private val btnFindSimilar: View = findViewById<View>(R.id.btn_find_similar)!!.apply {
        setOnClickListener {
            onFindSimilarClick?.invoke()
        }
    }
    private val chatIcon: ImageView = findViewById<ImageView>(R.id.iv_chat_icon)!!.apply {
        setOnClickListener { onChatClick() }
    }
    /**
     * The spinner is built in code and inserted into the action row where the chat icon sits, so
     * that setChatLoading can swap one for the other in place.
     */
    private val chatProgress = ProgressBar(
        context,
        null,
        android.R.attr.progressBarStyleSmall
    ).apply {
        isIndeterminate = true
        visibility = GONE
        indeterminateTintList = ContextCompat.getColorStateList(context, R.color.accio_on_secondary)
        layoutParams = LayoutParams(dpToPx(20).toInt(), dpToPx(20).toInt()).apply {
            marginStart = dpToPx(6).toInt()
            marginEnd = dpToPx(6).toInt()
        }
    }
    private val actionContainer: ViewGroup = findViewById<ViewGroup>(R.id.ll_action_buttons_container)!!.apply {
        // indexOfChild returns -1 if the chat icon is not a direct child; coerceAtLeast(0) then
        // puts the spinner first instead of passing an invalid index.
        addView(chatProgress, indexOfChild(chatIcon).coerceAtLeast(0))
    }
    private val sendInquiryButton: View = findViewById<View>(R.id.tv_send_inquiry_button)!!.apply {
        setOnClickListener {
            onSendInquiryClick?.invoke()
        }
    }
    private val viewMatchSeparator: View = findViewById(R.id.view_match_separator)!!
    private val tvMatches: TextView = findViewById<TextView>(R.id.tv_matches)!!.apply {
        setOnClickListener { onMatchesClick() }
    }

    var onFindSimilarClick: (() -> Unit)? = null
    var onSendInquiryClick: (() -> Unit)? = null
    /**
     * Read only inside bind, so a change takes effect on the next bind.
     */
    var showFindSimilar: Boolean = true

    fun bind(
        product: ProductCardData,
        fromPage: String,
        requestId: String = "",
        conversationId: String = ""
    ) {
        // A rebind to the same 1688 product with the same ids and tracking ids while a chat open
        // is pending keeps the spinner and the current revision, so the pending onFinished still
        // clears it. Any other bind bumps the revision, and callbacks captured under the old one
        // stop touching this card.
        val preserveChatLoading = isChatLoading &&
            product.is1688Source &&
            model?.productId == product.productId &&
            model?.dataSource == product.dataSource &&
            model?.mainAliId == product.mainAliId &&
            model?.chatOfferId == product.chatOfferId &&
            trackRequestId == requestId &&
            trackConversationId == conversationId
        if (!preserveChatLoading) {
            chatBindingRevision++
        }
        trackFromPage = fromPage
        trackRequestId = requestId
        trackConversationId = conversationId
        imageGalleryAdapter.setData(product.imageUrls)
        // Jumps to the first image without animation; currentPosition is reset before
        // bindIndicator so dot 0 is the selected one.
        vpImageGallery.setCurrentItem(0, false)
        currentPosition = 0
        bindIndicator(product.imageUrls.size)
        tvTitle.text = product.title

        tvPrice.isVisible = product.price.isNotEmpty()
        if (tvPrice.isVisible) {
            tvPrice.text = product.price
        }

        tvMoq.isVisible = product.moq.isNotEmpty()
        if (tvMoq.isVisible) {
            tvMoq.text = context.getString(R.string.work_moq_prefix) + product.moq
        }

        val hasCompany = product.companyName.isNotEmpty()
        llCompanyContainer.isVisible = hasCompany
        if (hasCompany) {
            tvCompanyName.text = product.companyName
            // The logo is only set inside the company row, so it keeps its last state while the
            // row is hidden.
            if (product.dataSourceLogo.isNotEmpty()) {
                ivDatasourceLogo.isVisible = true
                ivDatasourceLogo.load(product.dataSourceLogo)
            } else {
                ivDatasourceLogo.isVisible = false
            }
        }
        tvSupplierInfo.isVisible = product.infoText.isNotEmpty()
        if (tvSupplierInfo.isVisible) {
            tvSupplierInfo.text = product.infoText
        }
        // Both ids must parse to positive longs; a blank or non-numeric id gives null, then 0, and
        // no chat. For example, a mainAliId of "" hides the chat icon for a 1688 product.
        val hasValid1688ChatIds = product.is1688Source &&
            (product.mainAliId.toLongOrNull() ?: 0L) > 0L &&
            (product.chatOfferId.toLongOrNull() ?: 0L) > 0L
        showChatAction = product.isAlibabaSource || hasValid1688ChatIds
        // showChatAction already implies one of the two sources, so the row shows for any Alibaba
        // or 1688 product even when only the inquiry button is usable.
        actionContainer.isVisible = showChatAction || product.isAlibabaSource || product.is1688Source
        sendInquiryButton.isVisible = product.isAlibabaSource || product.is1688Source
        // Reapplies the new showChatAction to the icon and spinner, whether or not loading is
        // kept.
        setChatLoading(preserveChatLoading)
        bindMatches(product)
        btnFindSimilar.isVisible = showFindSimilar
        // Only Alibaba products get an intent; 1688 chat is opened from the stored ids in
        // onChatClick instead.
        chatIntent = if (product.isAlibabaSource) toChatIntent(product, fromPage) else null
        if (chatIntent != null) {
            AccioWorkSourcingChatCoordinator.prefetchBindingStatus(context)
        }
        // The model is replaced only after preserveChatLoading has been compared against the old
        // one.
        model = product
        AccioTracker.trackProductCardExposure(product, fromPage, requestId, conversationId)
    }

    /**
     * Reuses existing dot views, removes extras from the end and creates any missing ones. With 5
     * old dots and 3 images, two are removed and three reused; with 0 or 1 image the row is hidden
     * and its old dots stay.
     */
    private fun bindIndicator(count: Int) {
        if (count <= 1) {
            llIndicatorContainer.isVisible = false
        } else {
            llIndicatorContainer.isVisible = true
            while (llIndicatorContainer.childCount > count) {
                llIndicatorContainer.removeViewAt(llIndicatorContainer.childCount - 1)
            }
            repeat(count) { i ->
                val indicator =
                    llIndicatorContainer.getChildAt(i)
                        ?: View(context).apply {
                            setBackgroundResource(R.drawable.bg_product_indicator)
                            val params =
                                LayoutParams(INDICATOR_SIZE, INDICATOR_SIZE)
                            params.marginEnd = INDICATOR_SIZE
                            llIndicatorContainer.addView(this, params)
                        }
                indicator.isSelected = (i == currentPosition)
            }
        }
    }

    /**
     * On DOWN inside the gallery the parent is told not to intercept. On the first MOVE past touch
     * slop the lock is kept only if the motion is horizontal: with a slop of 8, dx 20 and dy 5
     * keep it, dx 3 and dy 15 release it so the parent can scroll. super always runs, so children
     * still get every event.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                touchStartX = ev.x
                touchStartY = ev.y
                directionDetermined = false
                isTouchInViewPager2Area = vpImageGallery.isVisible &&
                    isTouchInView(vpImageGallery, ev.x, ev.y)

                if (isTouchInViewPager2Area) {
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (isTouchInViewPager2Area && !directionDetermined) {
                    val deltaX = abs(ev.x - touchStartX)
                    val deltaY = abs(ev.y - touchStartY)

                    if (deltaX > touchSlop || deltaY > touchSlop) {
                        directionDetermined = true
                        parent?.requestDisallowInterceptTouchEvent(deltaX > deltaY)
                    }
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                directionDetermined = false
                isTouchInViewPager2Area = false
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Shows match text when there are at least two requirements and at least one matched, with a
     * check icon. With at most one requirement an Alibaba product falls back to its summary text
     * with a bullet icon. For example, 2 unmatched and 0 matched gives empty text and hides the
     * row.
     */
    private fun bindMatches(product: ProductCardData) {
        val matchedRequirements = product.recRationale?.matchedRequirements ?: emptyList()
        val notMatchedRequirements = product.recRationale?.notMatchedRequirements ?: emptyList()
        val totalAttributes = matchedRequirements.size + notMatchedRequirements.size
        val canShowMatchedAttributes = totalAttributes > 1 && matchedRequirements.isNotEmpty()
        val matchText = if (canShowMatchedAttributes) {
            product.matchText
        } else if (totalAttributes <= 1 &&
            product.isAlibabaSource &&
            !product.summaryText.isNullOrEmpty()
        ) {
            // Non-null here because the condition above rejected null and empty summaries.
            product.summaryText!!
        } else {
            ""
        }
        if (matchText.isNotEmpty()) {
            val leftDrawable = if (canShowMatchedAttributes) {
                R.drawable.ic_check_green
            } else {
                R.drawable.ic_green_bullet_small
            }
            tvMatches.setCompoundDrawablesWithIntrinsicBounds(
                leftDrawable,
                0,
                R.drawable.ic_arrow_right_gray,
                0
            )
            tvMatches.background = null
            tvMatches.text = matchText
            tvMatches.isVisible = true
            viewMatchSeparator.isVisible = true
        } else {
            tvMatches.isVisible = false
            viewMatchSeparator.isVisible = false
        }
    }

    /**
     * Edges are inclusive; view bounds are in its parent's coordinates, and the caller passes this
     * card's event coordinates.
     */
    private fun isTouchInView(view: View, x: Float, y: Float): Boolean {
        return x >= view.left && x <= view.right && y >= view.top && y <= view.bottom
    }

    private var chatBindingRevision: Long = 0L

    /**
     * The revision is captured before the asynchronous call, and the callbacks compare it again so
     * that a card rebound to another product is not changed. A 1688 product without a positive
     * aliId returns silently with no toast; an Alibaba product without an intent shows the
     * view-on-PC toast.
     */
    private fun onChatClick() {
        if (isChatLoading || !showChatAction) return
        val product = model ?: return
        val actionRevision = chatBindingRevision
        if (product.is1688Source) {
            val aliId = product.mainAliId.toLongOrNull()?.takeIf { it > 0L }
            if (aliId != null) {
                setChatLoading(true)
                AccioWorkSourcingChatCoordinator.open1688Chat(
                    context = context,
                    havanaId = aliId,
                    offerId = product.chatOfferId,
                    canPresent = { isAttachedToWindow && chatBindingRevision == actionRevision },
                    onFinished = { if (chatBindingRevision == actionRevision) setChatLoading(false) }
                )
            }
            return
        }

        val intent = chatIntent
        if (intent != null) {
            setChatLoading(true)
            // The completion is posted to this view so the spinner is cleared on the UI thread.
            AccioWorkSourcingChatCoordinator.authorizeThenOpenChat(context, intent) {
                post { if (chatBindingRevision == actionRevision) setChatLoading(false) }
            }
        } else {
            AccioDPLToast.showText(context, context.getString(R.string.work_view_on_pc_toast))
        }
    }

    /**
     * The icon and spinner are mutually exclusive while chat is allowed, and both are hidden when
     * it is not.
     */
    private fun setChatLoading(loading: Boolean) {
        isChatLoading = loading
        chatIcon.isEnabled = showChatAction && !loading
        chatIcon.isVisible = showChatAction && !loading
        chatProgress.isVisible = showChatAction && loading
    }

    /**
     * Requirement lists pass through as they are, null included. moreFeatures falls back to the
     * product's sell points wrapped as LoopSellingPoint when the rationale gives none.
     */
    private fun onMatchesClick() {
        val product = model ?: return
        val matchedRequirements = product.recRationale?.matchedRequirements
        val notMatchedRequirements = product.recRationale?.notMatchedRequirements

        var moreFeatures = product.recRationale?.moreFeatures ?: emptyList()
        if (moreFeatures.isEmpty()) {
            moreFeatures = product.pvSellPoints.map { LoopSellingPoint(it) }
        }

        val supplierFeatures = product.loopSellingPoints

        val detailUrl = product.productUrl

        val params = MatchesParams(
            detailUrl = detailUrl,
            notMatchedRequirements = notMatchedRequirements,
            matchedRequirements = matchedRequirements,
            moreFeatures = moreFeatures,
            supplierFeatures = supplierFeatures
        )
        val dialog = MatchesDialog(
            context = context,
            matchesParams = params,
            isProductSearch = true
        )
        dialog.show()
    }

    /**
     * Records the click with the ids from the last bind, then opens the detail page with a pass
     * model; the main image is the first URL, or an empty string when there are no images.
     */
    private fun onProductClick() {
        val product = model ?: return
        AccioTracker.trackProductClick(
            product,
            trackFromPage,
            trackRequestId,
            trackConversationId
        )
        ProductInterface.getInstance()
            .goToProductDetail(
                from = "productCard",
                context = context,
                productId = product.productId,
                encodeProductCode = product.encodeProductCode,
                passModel = DetailPassModel(
                    dataSource = product.dataSource,
                    dataSourceLogo = product.dataSourceLogo,
                    productName = product.title,
                    mainProductImageUrl = product.imageUrls.firstOrNull() ?: "",
                    price = product.price,
                    verified = product.verified,
                    verifiedPro = product.verifiedPro,
                    moq = product.moq,
                    reviewScore = product.reviewScore,
                    year = product.supplierYears,
                    country = product.supplierCountry
                )
            )
    }

    private fun toChatIntent(
        product: ProductCardData,
        fromPage: String
    ): WorkSourcingChatIntent? {
        // isBlank also rejects ids that are only whitespace, and the card then has no chat intent.
        if (product.companyId.isBlank() || product.supplierAliId.isBlank()) return null
        return WorkSourcingChatIntent(
            companyId = product.companyId,
            supplierAliId = product.supplierAliId,
            fromPage = fromPage,
            dataSource = product.dataSource,
            productId = product.productId
        )
    }

    /**
     * Walks every existing dot, including leftovers in a hidden row, and selects only the one at
     * position.
     */
    private fun updateIndicatorSelection(position: Int) {
        val count = llIndicatorContainer.childCount
        repeat(count) { i ->
            val indicator = llIndicatorContainer.getChildAt(i)
            indicator.isSelected = (i == position)
        }
    }

    companion object {
        /**
         * One value is used for each dot's width, height and end gap.
         */
        private val INDICATOR_SIZE = dpToPx(6).toInt()
    }
}
