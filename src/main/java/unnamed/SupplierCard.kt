/*
 * Holds one supplier's search-result fields and turns them into display text: a map of identity
 * and profile fields, up to three labelled metric rows, and a one-line summary with source and
 * verification icons. Both display values are built lazily on first read and then reused. Each
 * instance therefore reflects its field values and the app resources at that moment. Because these
 * values sit in the class body, they take no part in the data class's equals, hashCode, copy or
 * toString. The builders fetch the application context themselves, so it must be available when
 * either value is first read.
 */
package unnamed

import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

import androidx.core.content.ContextCompat

import com.galnetra.android.app.R
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.intl.android.graphics.widget.VerticalImageSpan

/**
 * 供应商卡片数据模型
 *
 * 内部计算属性（summarySpan, ratingItems）使用 by lazy 缓存。
 */
data class SupplierCard(
    // ========== 必填字段 ==========
    val companyId: String,
    val companyName: String,
    val locationAlias: String,
    // ========== 可选字段（有默认值） ==========
    val establishedYearText: String = "",         // 成立年份
    val mainProductsText: String = "",            // 主营产品
    val reviewScoreValue: String = "",             // 评分分数
    val reviewCountValue: String = "",             // 评分数量
    val reorderRateValue: String = "",             // 复购率
    val employeeCountValue: String = "",           // 员工数
    val homepageUrl: String = "",             // 公司主页链接
    val supplierAliIdValue: String = "",           // 供应商阿里ID
    val dataSource: String = "",              // 数据来源（如 Alibaba.com、1688.com）
    val dataSourceLogo: String = "",          // 数据来源Logo链接
    val isVerifiedPro: Boolean = false, // 是否认证供应商Pro
    val isVerifiedSuperPro: Boolean = false, // 是否认证供应商SuperPro
    val supplierTypeValue: String = "",            // 供应商类型标识
    val country: String = "",                 // 国家
    val serviceResponseRateValue: String = "",     // 服务响应率
    val onTimeDelivery: String = "",          // 准时交货率
    val avgResponseTime: String = "",         // 平均响应时间
    val onlineRevenue: String = "",           // 在线收入
    val exportCountries: String = "",         // 出口国家
    val sampleSupport: String = "",           // 样品支持
    val chatToken: String = "",
    val email: String = "",
    val encodeCompanyId: String = "",         // 编码后的公司ID
    val companyIcon: String = "",             // 公司图标
    val categories: List<String> = emptyList(), // 主营类目
    val productListValue: List<SupplierProductItem> = emptyList(), // 图片产品列表
    val recSummaryText: String = "",              // 推荐摘要
    val matchedList: List<String> = emptyList(), // 命中的需求点
    val notMatchedList: List<String> = emptyList() // 未命中的需求点
) {
    // 计算属性
    val is1688: Boolean get() = dataSource == "1688.com"
    // Both flags compare dataSource exactly and case-sensitively. Any other value, including
    // empty, makes both false, and buildSummarySpan then shows no source label.
    val isAlibaba: Boolean get() = dataSource == "Alibaba.com"

    // 缓存的展示内容（by lazy）
    val summarySpan: SpannableStringBuilder by lazy { buildSummarySpan() }
    // Every read of summarySpan returns the same cached mutable builder, so anything a caller
    // appends to it persists for later readers. Calling buildSummarySpan or buildRatingItems
    // directly yields a fresh object instead.
    val ratingItems: List<Pair<String, CharSequence>> by lazy { buildRatingItems() }

    /**
     * 转换为 Map
     */
    fun toMap(): Map<String, Any> = mapOf(
        "id" to "supplier:$companyId",
        "type" to "supplier",
        "title" to companyName,
        "image" to companyIcon,
        "link" to homepageUrl,
        "companyId" to companyId,
        "encodeCompanyId" to encodeCompanyId,
        "dataSource" to dataSource,
        "supplierType" to supplierTypeValue,
        "country" to country,
        "year" to establishedYearText,
        "supplierProfileUrl" to homepageUrl
    )

    // Wraps the text in one bold span covering every character. buildRatingItems uses it for each
    // metric value except the rating, which gets its own styling.
    fun makeBold(text: String): Spanned {
        val span = SpannableString(text)
        span.setSpan(StyleSpan(Typeface.BOLD), 0, span.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        return span
    }

    // Checks metrics in a fixed priority order and keeps the first three that have values, so the
    // order of the if blocks decides what is shown. For example, with rating, reorder rate,
    // response rate and employee count all set, employee count is dropped. With reviewCountValue
    // "0" the rating is skipped and employee count takes the third slot. Labels are resolved from
    // resources once, when ratingItems is first read.
    fun buildRatingItems(): List<Pair<String, CharSequence>> {
        val context = SourcingBase.getInstance().applicationContext
        val resources = context.resources
        val items = mutableListOf<Pair<String, CharSequence>>()
        // The rating row needs both a non-empty score and a count other than the exact string "0".
        if (reviewScoreValue.isNotEmpty() && reviewCountValue.isNotEmpty() && "0" != reviewCountValue) {
            items.add(
                resources.getString(R.string.work_ai_search_store_rating) to
                        this.buildRatingSpan(reviewScoreValue, reviewCountValue)
            )
        }
        if (reorderRateValue.isNotEmpty()) {
            items.add(
                resources.getString(R.string.work_ai_search_reorder_rate) to
                        makeBold(reorderRateValue)
            )
        }
        if (serviceResponseRateValue.isNotEmpty()) {
            items.add(
                resources.getString(R.string.work_ai_search_response_rate) to
                        makeBold(serviceResponseRateValue)
            )
        }
        if (onTimeDelivery.isNotEmpty()) {
            items.add(
                resources.getString(R.string.work_ai_search_on_time_delivery) to
                        makeBold(onTimeDelivery)
            )
        }
        if (employeeCountValue.isNotEmpty()) {
            items.add(
                resources.getString(R.string.work_ai_search_staffs) to
                        makeBold(employeeCountValue)
            )
        }
        // 可选指标：只在有值时添加（避免空白行）
        if (onlineRevenue.isNotEmpty()) {
            items.add(
                resources.getString(R.string.work_ai_search_online_revenue) to
                        makeBold(onlineRevenue)
            )
        }
        if (exportCountries.isNotEmpty()) {
            items.add(
                resources.getString(R.string.work_ai_search_export_countries) to
                        makeBold(exportCountries)
            )
        }
        
        // 最多保留前 3 项
        return items.take(3)
    }

    /**
     * 构建评分文本：分数加粗着色，评价数小字号
     */
    fun buildRatingSpan(reviewScore: String, reviewCount: String): Spanned {
        val builder = SpannableStringBuilder()
        // When both inputs are empty, the method returns an empty builder with no spans.
        if (reviewScore.isEmpty() && reviewCount.isEmpty()) return builder
        // A count of exactly "0" yields an empty span even when a score is present.
        // buildRatingItems leaves the rating row out in that case.
        if ("0" == reviewCount) return builder

        // This uses AppContextHolder, whereas buildRatingItems gets its context from SourcingBase.
        val context = AppContextHolder.getContext()
        val scoreColor = ContextCompat.getColor(context, R.color.accio_on_primary)
        val countColor = ContextCompat.getColor(context, R.color.accio_on_secondary)

        if (reviewScore.isNotEmpty()) {
            // Recording the start before appending makes both spans cover exactly the score
            // characters. For example, "4.8" at offset 0 gets spans over 0 to 3.
            val scoreStart = builder.length
            builder.append(reviewScore)
            builder.setSpan(
                ForegroundColorSpan(scoreColor),
                scoreStart,
                scoreStart + reviewScore.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            builder.setSpan(
                StyleSpan(Typeface.BOLD),
                scoreStart,
                scoreStart + reviewScore.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }

        // The count follows a single unstyled space, giving "4.8 120". With an empty score the
        // result therefore begins with that space.
        if (reviewCount.isNotEmpty()) {
            builder.append(" ")
            val countStart = builder.length
            builder.append(reviewCount)
            // scaledDensity is scaled before truncation, so 2.75 gives 2.75 * 12 = 33px.
            // AbsoluteSizeSpan(int) takes pixels.
            val countSize = (context.resources.displayMetrics.scaledDensity * 12).toInt()
            builder.setSpan(
                AbsoluteSizeSpan(countSize),
                countStart,
                countStart + reviewCount.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            builder.setSpan(
                ForegroundColorSpan(countColor),
                countStart,
                countStart + reviewCount.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }

        return builder
    }

    /**
     * 构建单行汇总文本
     * 格式示例："Alibaba.com • ✓ 2015 • IN"
     *
     * - Alibaba.com 显示 Alibaba 图标 + Alibaba.com 文本
     * - 1688.com 显示 1688 图标 + 1688.com 文本
     */
    fun buildSummarySpan(): SpannableStringBuilder {
        // Segments are appended in a fixed order: source, verification, year, then country. Each
        // segment is added only when its field applies.
        val context = AppContextHolder.getContext()
        val builder = SpannableStringBuilder()

        // Adds a separator only after something has been written, so the first segment never gets
        // a leading dot. Every segment before the country ends with a space, so each dot sits
        // between spaces.
        fun appendDotIfNeeded() {
            if (builder.isNotEmpty()) builder.append("• ")
        }

        // ========== 来源（标签化） ==========
        if (isAlibaba || is1688) {
            val drawableRes = if (isAlibaba) R.drawable.icon_tab_alibaba else R.drawable.icon_1688
            // The single space is a placeholder character, and the icon span covers only that one
            // index. The source name follows after another space, giving "[icon] Alibaba.com ".
            val imageStart = builder.length
            builder.append(" ")
            // 占位空格上放置来源图标
            builder.setSpan(
                IconSpan(context, drawableRes),
                imageStart,
                imageStart + 1,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            // 在图标后添加文字和空格
            builder.append(" $dataSource ")
        }

        // ========== 认证/Pro ==========
        if (isVerifiedPro || isVerifiedSuperPro) {
            // Pro and SuperPro use the same icon and produce identical output.
            appendDotIfNeeded()
            val drawableRes = R.drawable.ic_verified
            val start = builder.length
            builder.append(" ")  // 认证图标占位
            // 12dp 大小的认证图标
            val imageSize = AppUtils.dpToPx(12).toInt()
            builder.setSpan(
                VerticalImageSpan(
                    context,
                    drawableRes,
                    imageSize
                ),
                start,
                start + 1,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            builder.append(" ")  // 图标后加空格
        }

        // ========== 年份 ==========
        if (establishedYearText.isNotEmpty()) {
            appendDotIfNeeded()
            builder.append(establishedYearText)
            builder.append(" ")  // 年份后加空格
        }

        // ========== 国家 ==========
        if (country.isNotEmpty()) {
            // With an Alibaba.com source, verified, year "2015" and country "IN", the text becomes
            // "[icon] Alibaba.com • [icon] • 2015 • IN". With only a country set, it is just "IN".
            appendDotIfNeeded()
            builder.append(country)
            // 国家是最后一个，不需要追加空格
        }

        // The result is empty when no source, verification, year or country applies.
        return builder
    }
}
