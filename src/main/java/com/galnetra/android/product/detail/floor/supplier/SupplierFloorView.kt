/*
 * Renders a supplier section of a product detail screen from a SupplierFloorModel. bind stores the
 * model and then fills the title row, company card, review tag chips, two stat grids and a
 * services summary, in that order. Each step hides its area when its model data is empty;
 * otherwise it rebuilds that area's child views, so a later bind replaces earlier content. Stat
 * values of type "image" first become zero-width placeholder characters, and SpanImageLoadListener
 * fills these with DrawableImageSpan images as each bitmap arrives. Taps on the title and company
 * card open the stored supplier URL, and taps on the info icons and services area show modal
 * fragments.
 */
package com.galnetra.android.product.detail.floor.supplier

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.galnetra.android.app.R
import com.galnetra.android.image.RoundImageView
import com.alibaba.intl.android.graphics.widget.FlowLayout
import com.alibaba.intl.android.graphics.widget.VerticalImageSpan
import com.alibaba.intl.android.header.utils.ScreenUtils
import com.alibaba.intl.android.picture.loader.IImageLoader
import com.alibaba.intl.android.picture.param.BasicImageLoaderParams
import com.alibaba.intl.android.picture.widget.LoadableImageView
import kotlin.jvm.internal.Ref
import unnamed.SupplierFloorModel
import unnamed.SupplierStat
import unnamed.ThemeUtils

class SupplierFloorView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Set by bind and read by the click handlers only when a tap happens, so a tap before the
     * first bind does nothing.
     */
    private var model: SupplierFloorModel? = null

    private val tvTitle: TextView
    private val ivArrow: ImageView
    private val companyCardContainer: View
    private val ivCompanyIcon: RoundImageView
    private val tvCompanyName: TextView
    private val ivDataSourceLogo: RoundImageView
    private val tvSupplierInfo: TextView
    private val ivLocationIcon: ImageView
    private val tvLocation: TextView
    private val ivCountryFlag: LoadableImageView
    private val flowLayoutReviews: FlowLayout
    private val itemListContainer: LinearLayout
    private val gridItemListTop: GridLayout
    private val itemListDivider: View
    private val gridItemListBottom: GridLayout
    private val supplierServicesContainer: View
    private val servicesTitleRow: View
    private val tvServicesTitle: TextView
    private val servicesItemsContainer: LinearLayout

    init {
        // Inflating with this view as parent attaches the layout, which lets every findViewById
        // below resolve; the lookups must follow this call.
        inflate(context, R.layout.layout_supplier_floor_content, this)

        // Title
        tvTitle = findViewById<TextView>(R.id.tv_supplier_title).apply {
            // The title and the company card share one handler that reads model at tap time, so
            // listeners set once here always act on the latest bound model.
            setOnClickListener { jumpToSupplierUrl() }
        }
        ivArrow = findViewById(R.id.iv_arrow)

        // Company card
        companyCardContainer = findViewById<View>(R.id.company_card_container).apply {
            setOnClickListener { jumpToSupplierUrl() }
        }
        ivCompanyIcon = findViewById<RoundImageView>(R.id.iv_company_icon).apply {
            // The same placeholder resource is passed to all four image setters, so the icon shows
            // it both before and instead of a loaded image.
            val placeholderResId = R.drawable.accio_company_icon_placeholder
            setImageResource(placeholderResId)
            setDefaultImage(placeholderResId)
            setBrokenImage(placeholderResId)
            setEmptyImage(placeholderResId)
        }
        tvCompanyName = findViewById(R.id.tv_company_name)
        ivDataSourceLogo = findViewById<RoundImageView>(R.id.iv_data_source_logo).apply {
            setRadius(ScreenUtils.dp2pixel(7f))
        }
        tvSupplierInfo = findViewById(R.id.tv_supplier_info)
        ivLocationIcon = findViewById(R.id.iv_location_icon)
        tvLocation = findViewById(R.id.tv_location)
        ivCountryFlag = findViewById(R.id.iv_country_flag)

        // Review tags
        flowLayoutReviews = findViewById(R.id.flow_layout_reviews)

        // Item list
        itemListContainer = findViewById(R.id.item_list_container)
        gridItemListTop = findViewById(R.id.grid_item_list_top)
        itemListDivider = findViewById(R.id.item_list_divider)
        gridItemListBottom = findViewById(R.id.grid_item_list_bottom)

        // Supplier services
        supplierServicesContainer = findViewById(R.id.supplier_services_container)
        servicesTitleRow = findViewById(R.id.services_title_row)
        tvServicesTitle = findViewById(R.id.tv_services_title)
        servicesItemsContainer = findViewById(R.id.services_items_container)
    }

    private fun jumpToSupplierUrl() {
        // Returns early when nothing is bound or the URL is empty.
        val m = model ?: return
        val url = m.supplierUrl
        if (url.isEmpty()) return
        // The try block keeps a failing parse or startActivity, such as an intent that no activity
        // can handle, from crashing the screen.
        try {
            val uri = Uri.parse(url)
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: Exception) {
            // Failures to open the URL are silently ignored
        }
    }

    private fun bindTitle(m: SupplierFloorModel) {
        tvTitle.text = m.title
        val hasUrl = m.supplierUrl.isNotEmpty()
        // The arrow appears only when a URL exists, which is exactly when a tap can open
        // something.
        ivArrow.visibility = if (hasUrl) View.VISIBLE else View.GONE
    }

    private fun bindCompanyCard(m: SupplierFloorModel) {
        // Load supplier logo image
        if (m.companyIconUrl.isNotEmpty()) {
            // Any value not starting with "http" gets an "https:" prefix, so a scheme-less value
            // starting with // becomes an https URL, while http and https URLs pass unchanged.
            val url = if (!m.companyIconUrl.startsWith("http")) "https:${m.companyIconUrl}" else m.companyIconUrl
            ivCompanyIcon.load(url)
        } else {
            ivCompanyIcon.load(m.companyIconUrl)
        }

        tvCompanyName.text = m.companyName

        // Data source logo
        if (m.dataSourceLogoUrl.isNotEmpty()) {
            ivDataSourceLogo.visibility = View.VISIBLE
            ivDataSourceLogo.load(m.dataSourceLogoUrl)
        } else {
            ivDataSourceLogo.visibility = View.GONE
        }

        // Supplier info line
        tvSupplierInfo.text = m.supplierInfo

        // Location text
        val locationText = buildString {
            val shortName = m.shortName
            append(shortName)
            if (shortName.isNotEmpty() && m.locationName.isNotEmpty()) append(", ")
            append(m.locationName)
        }

        // The location icon and text are shown or hidden together, and hidden only when both name
        // parts are empty.
        if (locationText.isNotEmpty()) {
            tvLocation.text = locationText
            ivLocationIcon.visibility = View.VISIBLE
            tvLocation.visibility = View.VISIBLE
        } else {
            ivLocationIcon.visibility = View.GONE
            tvLocation.visibility = View.GONE
        }

        // Country flag image
        if (m.countryFlagUrl.isNotEmpty()) {
            ivCountryFlag.visibility = View.VISIBLE
            ivCountryFlag.load(m.countryFlagUrl)
        } else {
            ivCountryFlag.visibility = View.GONE
        }
    }

    private fun bindReviewTags(m: SupplierFloorModel) {
        if (m.reviewTags.isEmpty()) {
            flowLayoutReviews.visibility = View.GONE
            return
        }
        flowLayoutReviews.visibility = View.VISIBLE
        // Old chips are cleared first, so a rebind does not add duplicates.
        flowLayoutReviews.removeAllViews()

        // The 8dp horizontal padding is reused below as both the right and bottom margin, which
        // spaces chips along a row and between wrapped rows.
        val horizontalPaddingPx = ScreenUtils.dp2px(8f)
        val verticalPaddingPx = ScreenUtils.dp2px(6f)

        for (tagText in m.reviewTags) {
            val tagView = TextView(context).apply {
                text = tagText
                setTextColor(ContextCompat.getColor(context, R.color.accio_accent_primary))
                textSize = 12f
                maxLines = 1
                gravity = Gravity.CENTER
                setPadding(horizontalPaddingPx, verticalPaddingPx, horizontalPaddingPx, verticalPaddingPx)
                setBackgroundResource(R.drawable.bg_supplier_review_tag)
            }
            // Each chip has a fixed 28dp height, and its width wraps its text.
            val lp = FlowLayout.LayoutParams(
                FlowLayout.LayoutParams.WRAP_CONTENT,
                ScreenUtils.dp2px(28f)
            ).apply {
                rightMargin = horizontalPaddingPx
                bottomMargin = horizontalPaddingPx
            }
            flowLayoutReviews.addView(tagView, lp)
        }
    }

    private fun bindItemListGrid(m: SupplierFloorModel) {
        val hasTop = m.topItems.isNotEmpty()
        val hasBottom = m.bottomItems.isNotEmpty()

        // The whole stats container is hidden only when both lists are empty; otherwise each grid
        // is shown or hidden on its own.
        if (!hasTop && !hasBottom) {
            itemListContainer.visibility = View.GONE
            return
        }

        itemListContainer.visibility = View.VISIBLE
        itemListContainer.setBackgroundResource(R.drawable.bg_supplier_stats_container)

        // Top section stats
        if (hasTop) {
            gridItemListTop.visibility = View.VISIBLE
            populateGrid(gridItemListTop, m.topItems)
        } else {
            gridItemListTop.visibility = View.GONE
        }

        // Divider between top and bottom
        itemListDivider.visibility = if (hasTop && hasBottom) View.VISIBLE else View.GONE

        // Bottom section stats
        if (hasBottom) {
            gridItemListBottom.visibility = View.VISIBLE
            populateGrid(gridItemListBottom, m.bottomItems)
        } else {
            gridItemListBottom.visibility = View.GONE
        }
    }

    private fun populateGrid(grid: GridLayout, items: List<SupplierStat>) {
        // Clearing the grid and setting two columns on every call lets the grid be rebuilt from
        // any list size.
        grid.removeAllViews()
        grid.columnCount = 2

        val horizontalPaddingPx = ScreenUtils.dp2px(12f)
        val itemHeightPx = ScreenUtils.dp2px(50f)

        // Passing the grid as parent with attachToRoot false resolves the item's layout
        // attributes, while addView at the end attaches it with explicit cell params.
        items.forEachIndexed { index, item ->
            val itemView = LayoutInflater.from(context)
                .inflate(R.layout.item_supplier_stat, grid, false)

            val tvValue = itemView.findViewById<TextView>(R.id.tv_stat_value)
            val tvTitle = itemView.findViewById<TextView>(R.id.tv_stat_title)
            val ivInfo = itemView.findViewById<ImageView>(R.id.iv_stat_info)

            // For type "image", the value becomes a row of loaded images and the title gets a
            // leading certification icon; every other type is shown as formatted text.
            val isImageType = (item.type == "image")

            if (isImageType) {
                tvValue.visibility = View.VISIBLE
                tvValue.ellipsize = null
                val builder = SpannableStringBuilder()
                val verticalImageSpan = VerticalImageSpan(
                    ThemeUtils.getContext(),
                    R.drawable.accio_ic_certifications_title
                )
                // The "-" is only a carrier character that the image span covers at offsets 0 to
                // 1, and the following space separates the icon from the title.
                builder.append("-")
                builder.setSpan(verticalImageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                builder.append(" ")
                builder.append(item.title)
                tvTitle.text = builder
                ivInfo.visibility = View.GONE

                // loadImageSpans replaces tvValue's text itself, which is why no text is set on
                // tvValue in this branch.
                loadImageSpans(tvValue, item.value)
            } else {
                tvValue.visibility = View.VISIBLE
                val formatted = item.value
                val mainSizePx = ScreenUtils.dp2px(16f)
                val unitSizePx = ScreenUtils.dp2px(14f)
                val builder = SpannableStringBuilder()
                // start is 0 because the builder is new. For value "95" and unit "%", the result
                // is "95 %", with "95" bold at 16dp and "%" at 14dp; the size spans take pixel
                // values.
                val start = builder.length
                builder.append(formatted)
                builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                builder.setSpan(AbsoluteSizeSpan(mainSizePx), start, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                if (item.unit.isNotEmpty()) {
                    builder.append(" ")
                    val unitStart = builder.length
                    builder.append(item.unit)
                    builder.setSpan(AbsoluteSizeSpan(unitSizePx), unitStart, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                tvValue.text = builder
                tvTitle.text = item.title
            }

            // The info icon appears only for non-image items that have info content, and each
            // listener captures its own item's title and content.
            if (item.infoContent.isNotEmpty() && !isImageType) {
                ivInfo.visibility = View.VISIBLE
                ivInfo.setOnClickListener {
                    // The as? cast makes the tap do nothing when the view's context is not a
                    // FragmentActivity, for example a wrapped context.
                    val activity = context as? FragmentActivity ?: return@setOnClickListener
                    TitleInfoModalFragment(item.infoTitle, item.infoContent).show(activity.supportFragmentManager, "TitleInfoModal")
                }
            } else {
                ivInfo.visibility = View.GONE
            }

            // Use GridLayout.spec(column, weight) for proper column width distribution
            val col = index % 2
            val row = index / 2
            val params = GridLayout.LayoutParams().apply {
                columnSpec = GridLayout.spec(col, 1f)  // 1f weight → equal column widths
                rowSpec = GridLayout.spec(row)
                width = 0  // required for weights to work in GridLayout
                height = itemHeightPx  // fixed height for every cell
            }
            itemView.setPadding(horizontalPaddingPx, 0, horizontalPaddingPx, 0)
            grid.addView(itemView, params)
        }
    }

    private fun loadImageSpans(tvValue: TextView, rawValue: String) {
        // Each comma-separated entry, trimmed, is one image reference; for example, "a, b" yields
        // "a" and "b".
        val origins = rawValue.split(",").map { it.trim() }
        val imageHeight = ScreenUtils.dp2px(20f)
        val spacing = ScreenUtils.dp2px(4f)

        // One zero-width placeholder per image, separated by spaces
        val builder = SpannableStringBuilder()
        for (i in origins.indices) {
            if (i > 0) builder.append(" ")
            builder.append("\u200B")
        }
        // The text must be set before the loads start, because each listener copies tvValue.text
        // and applies its span only if the offset fits.
        tvValue.text = builder

        // A single LoadableImageView that is never added to the layout serves as the loader for
        // every URL, and each result is delivered through its own listener.
        val loadable = LoadableImageView(context)
        // All listeners from this call share this one counter.
        val ref = Ref.IntRef()
        origins.forEachIndexed { index, origin ->
            val url = if (!origin.startsWith("http")) "https:$origin" else origin
            loadable.load(url, SpanImageLoadListener(imageHeight, this, index, tvValue, ref))
        }
    }

    private fun bindSupplierServices(m: SupplierFloorModel) {
        // The services area is hidden entirely when there are no services.
        if (m.services.isEmpty()) {
            supplierServicesContainer.visibility = View.GONE
            return
        }
        supplierServicesContainer.visibility = View.VISIBLE
        tvServicesTitle.text = m.serviceTitle
        // A tap anywhere in the services area opens the services modal, which is created without
        // arguments.
        supplierServicesContainer.setOnClickListener {
            val activity = context as? FragmentActivity ?: return@setOnClickListener
            SupplierServiceModalFragment().show(activity.supportFragmentManager, "SupplierServiceModal")
        }

        servicesItemsContainer.removeAllViews()
        // Show max 3 items
        val maxItems = 3
        val items = m.services as List<String>
        val itemsToShow = items.size.coerceAtMost(maxItems)
        for (i in 0 until itemsToShow) {
            val item = items[i]
            val tv = TextView(context).apply {
                text = "•  $item"
                setTextColor(ContextCompat.getColor(context, R.color.accio_accent_primary))
                textSize = 12f
                setPadding(0, 0, 0, ScreenUtils.dp2px(6f))
            }
            servicesItemsContainer.addView(tv)
        }
    }

    /**
     * The model is stored before the bind steps run, so the click handlers set up along the way
     * see the new model.
     */
    fun bind(model: SupplierFloorModel) {
        this.model = model
        bindTitle(model)
        bindCompanyCard(model)
        bindReviewTags(model)
        bindItemListGrid(model)
        bindSupplierServices(model)
    }

    /** Image span that centers its drawable vertically within the line. */
    class DrawableImageSpan(drawable: Drawable) : ImageSpan(drawable) {
        override fun draw(
            canvas: Canvas, text: CharSequence, start: Int, end: Int,
            x: Float, top: Int, y: Int, bottom: Int, paint: Paint,
        ) {
            val b = drawable
            canvas.save()
            // For a line with top 0 and bottom 30 and a drawable 20 high, transY is 5, which
            // centers the image; the x translation moves drawing to the span's start.
            val transY = top + (bottom - top - b.bounds.height()) / 2
            canvas.translate(x, transY.toFloat())
            b.draw(canvas)
            canvas.restore()
        }

        override fun getSize(
            paint: Paint, text: CharSequence?, start: Int, end: Int,
            fm: Paint.FontMetricsInt?,
        ): Int {
            // Copying the text paint's metrics into fm keeps the image from changing the line
            // height, and the reported width is bounds.right, which is set to targetWidth by the
            // listener.
            val bounds = drawable.bounds
            if (fm != null) {
                val tm = paint.fontMetricsInt
                fm.ascent = tm.ascent
                fm.descent = tm.descent
                fm.top = tm.top
                fm.bottom = tm.bottom
            }
            return bounds.right
        }
    }

    /**
     * One listener is created per image, holding that image's placeholder index, the target
     * TextView and the counter shared by the whole load batch.
     */
    class SpanImageLoadListener(
        private val heightPx: Int,
        private val owner: SupplierFloorView,
        private val index: Int,
        private val tvValue: TextView,
        private val ref: Ref.IntRef,
    ) : IImageLoader.FetchedListener {

        override fun onSuccess(key: BasicImageLoaderParams?, bitmap: Bitmap?) {
            if (bitmap == null) return
            // The width scales to the fixed height while keeping the aspect ratio: a 300x100
            // bitmap at 20px height gives a ratio of 3 and a width of 60. The coerceAtLeast(1)
            // call keeps a very narrow image at least 1px wide.
            val ratio = bitmap.width.toFloat() / bitmap.height
            val targetWidth = ((heightPx * ratio).toInt()).coerceAtLeast(1)
            val scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, heightPx, true)
            // Drawing onto a white-filled bitmap makes transparent areas of the source appear
            // white.
            val composite = Bitmap.createBitmap(targetWidth, heightPx, Bitmap.Config.ARGB_8888).apply {
                Canvas(this).apply {
                    drawColor(Color.WHITE)
                    drawBitmap(scaled, 0f, 0f, null)
                }
            }
            // Bounds must be set here, because both draw and getSize in DrawableImageSpan read
            // drawable.bounds.
            val drawable = BitmapDrawable(owner.context.resources, composite).apply {
                setBounds(0, 0, targetWidth, heightPx)
            }
            val span = DrawableImageSpan(drawable)
            // Both branches equal index*2, so index 2 maps to offsets 4 to 5, the third
            // placeholder.
            val s = if (index == 0) 0 else index * 2
            val e = s + 1
            // Copying the current text keeps the spans from images that loaded earlier. The length
            // check skips the span if the text has since become shorter, for example after a
            // rebind.
            val builder = SpannableStringBuilder(tvValue.text)
            if (e <= builder.length) {
                builder.setSpan(span, s, e, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                tvValue.text = builder
            }
            // The shared counter is incremented only after a non-null bitmap has been processed.
            ref.element += 1
        }

        override fun onFailed(key: BasicImageLoaderParams?, error: String?, e: Throwable?) {
            // A failed load leaves its zero-width placeholder unfilled, so nothing is drawn there,
            // and still increments the shared counter.
            ref.element += 1
        }
    }
}
