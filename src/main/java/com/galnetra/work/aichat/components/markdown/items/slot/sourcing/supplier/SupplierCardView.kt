/*
 * Renders one SupplierCard as a bordered, rounded card with an avatar, name, summary, an AI
 * recommendation and match-count area, up to three rating metrics, category tags and up to three
 * product cards, plus chat and inquiry buttons. bind() stores the tracking ids and fromPage,
 * refreshes each section from the supplier, then keeps the supplier as the model. The card tap,
 * the AI area tap and the chat button all read that stored model later, through the derived
 * chatIntent and homepageUrl. The chat button runs through AccioWorkSourcingChatCoordinator and
 * shows a spinner until its callback arrives. Category tags flow through the nested
 * CustomizationAdapter into a horizontal RecyclerView.
 */
package com.galnetra.work.aichat.components.markdown.items.slot.sourcing.supplier

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.image.RoundImageView
import com.galnetra.work.aichat.sourcing.chat.AccioWorkSourcingChatCoordinator
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.intl.android.graphics.widget.VerticalImageSpan
import unnamed.AccioDPLToast
import unnamed.AccioTracker
import unnamed.SupplierCard
import unnamed.SupplierProductItem
import unnamed.ReportStringUtils
import unnamed.WorkSourcingChatIntent
import unnamed.dpToPx

class SupplierCardView(context: Context) : FrameLayout(context) {

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this block must
     * stay above the findViewById fields: the layout has to be inflated before they look up their
     * views.
     */
    init {
        //设置背景边框和圆角
        val bgDrawable = GradientDrawable().apply {
            setStroke(
                1.dpToPx.toInt(), ContextCompat.getColor(context, R.color.accio_surface_3)
            ) // 边框宽度和颜色
            cornerRadius = 12.dpToPx
        }
        background = bgDrawable

        // attachToRoot is true, so the layout's views become children of this FrameLayout and
        // findViewById on this view can find them.
        LayoutInflater.from(context).inflate(R.layout.layout_supplier_card_item, this, true)
    }

    /**
     * Each non-null assertion throws while the card is being constructed if the inflated layout
     * lacks that id.
     */
    private val supplierAvatar: RoundImageView = findViewById(R.id.supplier_avatar)!!
    private val supplierAvatarBg: View = findViewById(R.id.view_avatar_bg)!!
    private val supplierName: TextView = findViewById(R.id.supplier_name)!!
    private val tvSupplierInfo: TextView = findViewById(R.id.tv_supplier_info)!!
    private val aiRecommendationArea: View = findViewById(R.id.ai_recommendation_area)!!
    private val viewMatcherArea: View = findViewById(R.id.view_matcher_area)!!
    private val ivMatchBg: RoundImageView = findViewById(R.id.iv_match_bg)!!
    private val tvMatchesTitle: TextView = findViewById(R.id.tv_matches_title)!!
    private val tvMatchesContent: TextView = findViewById(R.id.tv_matches_content)!!
    private val tvAiRecommendContent: TextView = findViewById(R.id.tv_ai_recommend_content)!!
    private val ivArrow: ImageView = findViewById(R.id.iv_show_all)!!
    private val dividerLine: View = findViewById(R.id.divider_line)!!

    private val tvMetric1Title: TextView = findViewById(R.id.tv_metric1_title)!!
    private val tvMetric1Content: TextView = findViewById(R.id.tv_metric1_content)!!
    private val tvMetric2Title: TextView = findViewById(R.id.tv_metric2_title)!!
    private val tvMetric2Content: TextView = findViewById(R.id.tv_metric2_content)!!
    private val tvMetric3Title: TextView = findViewById(R.id.tv_metric3_title)!!
    private val tvMetric3Content: TextView = findViewById(R.id.tv_metric3_content)!!

    private val customizationTitle: TextView = findViewById(R.id.customization_title)!!
    private val customizationRecyclerView: RecyclerView = findViewById(R.id.customization_recycler_view)!!
    private val customizationAdapter = CustomizationAdapter(context)

    private val productCard1: SupplierProductCard = findViewById(R.id.product_card_1)!!
    private val productCard2: SupplierProductCard = findViewById(R.id.product_card_2)!!
    private val productCard3: SupplierProductCard = findViewById(R.id.product_card_3)!!

    private val chatButton: TextView = findViewById(R.id.chat_button)!!
    /**
     * The spinner is built in code rather than inflated. The second init block adds it to the chat
     * button's parent, and generateViewId gives it its own id there.
     */
    private val chatProgress = ProgressBar(context, null, android.R.attr.progressBarStyleSmall).apply {
        id = generateViewId()
        isIndeterminate = true
        visibility = GONE
        indeterminateTintList = ContextCompat.getColorStateList(context, R.color.accio_on_secondary)
    }
    private val sendInquiryButton: TextView = findViewById(R.id.send_inquiry_button)!!

    /**
     * Stays null until the first bind(). The card tap, the AI area tap and the chat button all
     * read it, not the arguments bind() received.
     */
    private var model: SupplierCard? = null
    private var fromPage: String = ""
    private var trackRequestId: String = ""
    private var trackConversationId: String = ""
    /**
     * Host-supplied action for the inquiry button. The private function with the same name invokes
     * it, and nothing happens while it is null.
     */
    var onSendInquiryClick: (() -> Unit)? = null
    /**
     * Read once, on its first use in bind(), and then cached for the life of the view.
     */
    private val isCnApp by lazy {
        SourcingBase.getInstance().runtimeContext.isAccioCnApp
    }
    /**
     * Holds the button's inflated label so setChatLoading(false) can restore it after the loading
     * state cleared the text.
     */
    private var chatButtonText: CharSequence = ""
    private var isChatLoading = false

    /**
     * Recomputed on every read. It is null before bind() or when toChatIntent rejects the
     * supplier's ids.
     */
    private val chatIntent: WorkSourcingChatIntent?
        get() = model?.let { toChatIntent(supplier = it, fromPage = fromPage) }

    private val homepageUrl: String
        get() = model?.homepageUrl ?: ""

    /**
     * Runs after every field above is initialized, so all view references and the adapter exist
     * here.
     */
    init {
        setOnClickListener {
            // With no model or no homepage URL, a card tap does nothing and is not tracked.
            if (homepageUrl.isEmpty()) return@setOnClickListener
            // 卡片点击埋点
            model?.let {
                AccioTracker.trackSupplierClick(it, fromPage, trackRequestId, trackConversationId)
            }
            openUrl(homepageUrl)
        }
        aiRecommendationArea.setOnClickListener { onAIRecommendClick() }
        customizationRecyclerView.run {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = customizationAdapter
        }
        ivMatchBg.setRadius(6.dpToPx)
        supplierAvatar.setRadius(8.dpToPx)
        chatButton.apply {
            // The label is captured once at construction. Text set on the button later is not
            // picked up.
            chatButtonText = text
            setOnClickListener {
                onChatClick()
            }
        }
        // 加载中时在聊天按钮上居中显示进度圈
        (chatButton.parent as? ConstraintLayout)?.let { container ->
            val spinnerSize = 20.dpToPx.toInt()
            // Pins the spinner to all four edges of the chat button so it sits centered over it.
            // If the parent is not a ConstraintLayout, the spinner is never added, although
            // setChatLoading still toggles its visibility.
            val lp = ConstraintLayout.LayoutParams(spinnerSize, spinnerSize).apply {
                startToStart = chatButton.id
                endToEnd = chatButton.id
                topToTop = chatButton.id
                bottomToBottom = chatButton.id
            }
            container.addView(chatProgress, lp)
        }
        sendInquiryButton.setOnClickListener {
            onSendInquiryClick()
        }
    }

    /**
     * Before bind(), the dialog receives an empty summary and null lists.
     */
    private fun onAIRecommendClick() {
        val recSummaryText = model?.recSummaryText ?: ""
        val matchedList = model?.matchedList
        val notMatchedList = model?.notMatchedList
        SupplierMatchesDialog(
            context, R.style.AppHomeBottomSheet, recSummaryText, matchedList, notMatchedList
        ).show()
    }

    /**
     * The loading flag ignores repeat taps while authorization is pending. Without a chat intent,
     * the tap falls back to the homepage, or to a toast when there is none.
     */
    private fun onChatClick() {
        if (isChatLoading) return
        val intent = chatIntent
        if (intent != null) {
            setChatLoading(true)
            AccioWorkSourcingChatCoordinator
                .authorizeThenOpenChat(context, intent) {
                    // post queues the reset on this view's message queue, so the button is
                    // restored on the UI thread whichever thread runs the callback.
                    post {
                        setChatLoading(false)
                    }
                }
        } else {
            if (homepageUrl.isEmpty()) {
                AccioDPLToast.showText(
                    context, context.getString(R.string.work_view_on_pc_toast)
                )
            } else {
                openUrl(homepageUrl)
            }
        }
    }

    private fun onSendInquiryClick() {
        onSendInquiryClick?.invoke()
    }

    // 打开 url
    private fun openUrl(url: String) {
        var realUrl = url
        if (realUrl.startsWith("//")) {
            realUrl = "https:$realUrl"
        }
        // Any exception, such as no activity handling the URI, is dropped, so the tap simply has
        // no effect.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(realUrl))
            context.startActivity(intent)
        } catch (e: Exception) {
            // ignore
        }
    }

    // 刷新头像
    private fun refreshAvatar(companyIcon: String) {
        // The avatar and its background are hidden and shown together.
        if (companyIcon.isEmpty()) {
            supplierAvatar.visibility = GONE
            supplierAvatarBg.visibility = GONE
        } else {
            supplierAvatar.visibility = VISIBLE
            supplierAvatarBg.visibility = VISIBLE
            supplierAvatar.load(companyIcon)
        }
    }

    // 刷新行业标签
    private fun refreshCategories(categories: List<String>) {
        // replaceItems runs only for a non-empty list, so a hidden adapter keeps whatever tags it
        // held before.
        if (categories.isEmpty()) {
            customizationTitle.visibility = GONE
            customizationRecyclerView.visibility = GONE
        } else {
            customizationTitle.visibility = VISIBLE
            customizationRecyclerView.visibility = VISIBLE
            customizationTitle.setText(R.string.work_supplier_main_categories)
            customizationAdapter.replaceItems(categories)
        }
    }

    // 刷新 match 区域
    private fun refreshMatchesArea(supplier: SupplierCard) {
        val recSummaryText: CharSequence = supplier.recSummaryText
        val matchedList: List<String> = supplier.matchedList
        val notMatchedList: List<String> = supplier.notMatchedList
        // The area appears when there is a summary or at least one matched item. A supplier with
        // only not-matched items shows nothing here.
        val hasData = recSummaryText.isNotEmpty() || matchedList.isNotEmpty()

        aiRecommendationArea.visibility = if (hasData) VISIBLE else GONE
        viewMatcherArea.visibility = if (hasData) VISIBLE else GONE
        ivMatchBg.visibility = if (hasData) VISIBLE else GONE
        tvMatchesTitle.visibility = if (hasData) VISIBLE else GONE
        tvMatchesContent.visibility = if (hasData) VISIBLE else GONE
        tvAiRecommendContent.visibility = if (hasData) VISIBLE else GONE
        ivArrow.visibility = if (hasData) VISIBLE else GONE

        if (!hasData) return

        // The first character is a placeholder that the image span at index 0 to 1 replaces with
        // the icon. The space that follows separates the icon from the summary. Without a summary,
        // the gray info icon is shown on its own.
        val aiRecommendation = SpannableStringBuilder("- ")
        val aiIconRes = if (recSummaryText.isEmpty()) {
            R.drawable.ic_work_info_gray
        } else {
            R.drawable.ic_accio_inspriation
        }
        aiRecommendation.setSpan(VerticalImageSpan(context, aiIconRes), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        if (recSummaryText.isNotEmpty()) {
            aiRecommendation.append(recSummaryText)
        }
        tvAiRecommendContent.text = aiRecommendation

        // The match badge views follow the matched list alone, overriding the shared visibility
        // set above. A summary with no matches shows only the recommendation line.
        if (matchedList.isEmpty()) {
            viewMatcherArea.visibility = GONE
            tvMatchesTitle.visibility = GONE
            tvMatchesContent.visibility = GONE
            ivMatchBg.visibility = GONE

        } else {
            viewMatcherArea.visibility = VISIBLE
            tvMatchesTitle.visibility = VISIBLE
            tvMatchesContent.visibility = VISIBLE
            ivMatchBg.visibility = VISIBLE

            // With 3 matched and 1 not matched, matchedCount is 4 and isAllMatched is false,
            // giving "3/4" on the plain background. With no not-matched items, the highlight
            // background and white text are used.
            val matchedTagCount = matchedList.size
            val matchedCount = matchedTagCount + notMatchedList.size
            val isAllMatched = matchedTagCount == matchedCount
            ivMatchBg.setImageResource(
                if (isAllMatched) {
                    R.drawable.bg_ai_search_supplier_match_highlight
                } else {
                    R.drawable.bg_ai_search_supplier_match
                }
            )
            val textColor = if (isAllMatched) {
                // white
                Color.WHITE
            } else {
                ContextCompat.getColor(context, R.color.accio_on_primary)
            }
            // 设置字体颜色
            tvMatchesTitle.setTextColor(textColor)
            tvMatchesContent.setTextColor(textColor)

            val matchesContent = SpannableStringBuilder()
            matchesContent.append(matchedTagCount.toString())
            matchesContent.setSpan(
                StyleSpan(Typeface.BOLD), 0, matchedTagCount.toString().length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            matchesContent.append("/$matchedCount")
            // Multiplying 14 by scaledDensity converts 14sp to pixels, because AbsoluteSizeSpan's
            // single-argument form takes pixels.
            val sizeSpan = AbsoluteSizeSpan((14 * context.resources.displayMetrics.scaledDensity).toInt())
            // The size span starts right after the bold count, so in "3/4" it covers "/4".
            matchesContent.setSpan(sizeSpan, matchedTagCount.toString().length, matchesContent.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

            tvMatchesContent.text = matchesContent
        }
    }

    // 刷新评分区域
    private fun refreshMetrics(metrics: List<Pair<String, CharSequence?>>) {
        // All six metric views are first shown or hidden together. Slots two and three are then
        // hidden again when their items are missing, and items beyond the third are ignored. For
        // example, two metrics leave slot three hidden.
        val visible = metrics.isNotEmpty()
        dividerLine.visibility = if (visible) VISIBLE else GONE
        tvMetric1Title.visibility = if (visible) VISIBLE else GONE
        tvMetric1Content.visibility = if (visible) VISIBLE else GONE
        tvMetric2Title.visibility = if (visible) VISIBLE else GONE
        tvMetric2Content.visibility = if (visible) VISIBLE else GONE
        tvMetric3Title.visibility = if (visible) VISIBLE else GONE
        tvMetric3Content.visibility = if (visible) VISIBLE else GONE

        if (!visible) return

        val metricItem1 = metrics.getOrNull(0)
        val metricItem2 = metrics.getOrNull(1)
        val metricItem3 = metrics.getOrNull(2)
        // A missing slot or a null value is written as empty text, so a reused card does not keep
        // the previous supplier's values.
        tvMetric1Title.text = metricItem1?.first ?: ""
        tvMetric1Content.text = metricItem1?.second ?: ""
        tvMetric2Title.text = metricItem2?.first ?: ""
        tvMetric2Content.text = metricItem2?.second ?: ""
        tvMetric3Title.text = metricItem3?.first ?: ""
        tvMetric3Content.text = metricItem3?.second ?: ""

        tvMetric2Title.visibility = if (metricItem2 != null) VISIBLE else GONE
        tvMetric2Content.visibility = if (metricItem2 != null) VISIBLE else GONE

        tvMetric3Title.visibility = if (metricItem3 != null) VISIBLE else GONE
        tvMetric3Content.visibility = if (metricItem3 != null) VISIBLE else GONE
    }

    // 刷新商品区域
    private fun refreshProducts(products: List<SupplierProductItem>, parentCompanyId: String) {
        // All three cards are shown whenever there is at least one product. A card whose index is
        // past the end of the list is passed null.
        if (products.isEmpty()) {
            productCard1.visibility = GONE
            productCard2.visibility = GONE
            productCard3.visibility = GONE
        } else {
            productCard1.visibility = VISIBLE
            productCard2.visibility = VISIBLE
            productCard3.visibility = VISIBLE

            productCard1.refresh(
                products.getOrNull(0),
                parentCompanyId,
                fromPage,
                trackRequestId,
                trackConversationId
            )
            productCard2.refresh(
                products.getOrNull(1),
                parentCompanyId,
                fromPage,
                trackRequestId,
                trackConversationId
            )
            productCard3.refresh(
                products.getOrNull(2),
                parentCompanyId,
                fromPage,
                trackRequestId,
                trackConversationId
            )
        }
    }

    /**
     * While loading, the button is disabled and its text is cleared so that only the spinner shows
     * over it.
     */
    private fun setChatLoading(loading: Boolean) {
        isChatLoading = loading
        chatButton.isEnabled = !loading
        chatButton.text = if (loading) "" else chatButtonText
        chatProgress.visibility = if (loading) VISIBLE else GONE
    }

    /**
     * Returns null unless both the company id and the supplier ali id are non-empty according to
     * ReportStringUtils. A null result makes the chat button fall back to the homepage.
     */
    private fun toChatIntent(
        supplier: SupplierCard, fromPage: String
    ): WorkSourcingChatIntent? {
        val companyId = supplier.companyId
        val aliId = supplier.supplierAliIdValue
        if (ReportStringUtils.isEmpty(companyId) || ReportStringUtils.isEmpty(aliId)) {
            return null
        }

        return WorkSourcingChatIntent(
            companyId = companyId, supplierAliId = aliId, fromPage = fromPage, dataSource = supplier.dataSource
        )
    }

    /**
     * Meant to be called for each supplier shown, including when the view is reused for a
     * different one. Every section is overwritten from the new supplier.
     */
    fun bind(
        supplier: SupplierCard,
        fromPage: String,
        requestId: String = "",
        conversationId: String = ""
    ) {
        // Clears any spinner left from a chat started for the previously bound supplier.
        setChatLoading(false)
        trackRequestId = requestId
        trackConversationId = conversationId
        this.fromPage = fromPage
        refreshAvatar(supplier.companyIcon)
        supplierName.text = supplier.companyName
        val summarySpan = supplier.summarySpan
        tvSupplierInfo.visibility = if (summarySpan.isNotEmpty()) VISIBLE else GONE
        tvSupplierInfo.text = summarySpan

        refreshMatchesArea(supplier)
        refreshMetrics(supplier.ratingItems)
        refreshCategories(supplier.categories)
        // The supplier's companyId is passed as the parent id that each product card receives.
        refreshProducts(supplier.productListValue, supplier.companyId)

        // The model is stored before chatIntent is read on the next line, because that getter
        // derives its value from model.
        model = supplier
        if (chatIntent != null) {
            // Binding status is prefetched only when this supplier can actually open a chat.
            AccioWorkSourcingChatCoordinator.prefetchBindingStatus(context)
        }
        // Both buttons share one rule: they are hidden in the CN app and for suppliers whose
        // isAlibaba flag is false.
        val showChatButton = !isCnApp && supplier.isAlibaba
        chatButton.visibility = if (showChatButton) VISIBLE else GONE
        sendInquiryButton.visibility = if (showChatButton) VISIBLE else GONE

        // 卡片曝光
        AccioTracker.trackSupplierCardExposure(
            supplier,
            fromPage,
            requestId,
            conversationId
        )
    }

    class TextViewHolder(item: TextView) : RecyclerView.ViewHolder(item) {
        val textView: TextView = item
    }

    /**
     * Builds each category tag as a code-made TextView and keeps its own list copy, which
     * replaceItems overwrites.
     */
    class CustomizationAdapter(private val context: Context) : RecyclerView.Adapter<TextViewHolder>() {
        val items = ArrayList<String>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextViewHolder {
            val width = ViewGroup.MarginLayoutParams.WRAP_CONTENT
            // Height matches the parent so that every tag fills the RecyclerView's row height, and
            // the text is vertically centered by gravity.
            val height = ViewGroup.MarginLayoutParams.MATCH_PARENT
            val margin = 8.dpToPx.toInt()
            val textView = AppCompatTextView(context).apply {
                layoutParams = ViewGroup.MarginLayoutParams(width, height).apply {
                    rightMargin = margin
                }
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F)
                setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
                setPadding(margin, 0, margin, 0)
                setBackgroundResource(R.drawable.bg_customization_tag)
            }
            return TextViewHolder(textView)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(
            holder: TextViewHolder, position: Int
        ) {
            holder.textView.text = items[position]
        }

        /**
         * Replaces the whole list and redraws all tags, because no per-item diff is computed.
         */
        @SuppressLint("NotifyDataSetChanged")
        fun replaceItems(newItems: List<String>) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }
    }
}
