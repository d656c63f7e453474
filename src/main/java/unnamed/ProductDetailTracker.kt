/*
 * Reports analytics events for a product detail page by calling shared tracking singletons. Each
 * public method builds a new page-info object and a TrackMap of key-value fields, then passes both
 * with a fixed event name to a click, exposure or custom-event call. Every map starts from
 * createBaseMap, which marks debug runtimes as test users. Most maps then go through
 * createTrackMap, which adds product id and region and leaves out null request, conversation or
 * data-source ids. The object keeps no mutable state, so its methods can be called in any order.
 */
package unnamed

import android.alibaba.support.analytics.UTPageTrackInfo
import android.alibaba.track.base.BusinessTrackInterface
import android.alibaba.track.base.MonitorTrackInterface
import android.alibaba.track.base.model.TrackMap

import com.alibaba.android.sourcingbase.SourcingBase

object ProductDetailTracker {
    /**
     * Every event's page info carries this name, so changing it moves all of this tracker's events
     * to another page.
     */
    const val PAGE_NAME = "Page_detail"
    /**
     * Written under the "region" key by createTrackMap and several methods; getRegion returns the
     * same value.
     */
    const val REGION_NAME = "newDetail"

    /**
     * Starting point of every event map; the debug flag is read from the runtime context on each
     * call, so a debug runtime reports is_test_user as "true".
     */
    private fun createBaseMap(): TrackMap {
        return TrackMap("is_test_user", if (SourcingBase.getInstance().runtimeContext.isDebug) "true" else "false")
    }

    /**
     * Returns a new instance on each call, so events never share a page info object.
     */
    fun createPageTrackInfo(): UTPageTrackInfo {
        return UTPageTrackInfo(PAGE_NAME)
    }

    /**
     * 创建带有公共字段的TrackMap
     * 
     * @param requestId 请求ID
     * @param conversationId 会话ID
     * @param productId 产品ID
     * @param dataSource 数据来源
     * @return 包含公共字段的TrackMap
     */
    private fun createTrackMap(
        requestId: String?,
        conversationId: String?,
        productId: String,
        dataSource: String?
    ): TrackMap {
        // productId and region are always present; each nullable id below is added only when it is
        // non-null, so a null id leaves its key out of the event.
        val trackMap = createBaseMap()
            .addMap("productId", productId)
            .addMap("region", REGION_NAME)

        requestId?.let { trackMap.addMap("requestId", it) }
        conversationId?.let { trackMap.addMap("conversationId", it) }
        dataSource?.let { trackMap.addMap("dataSource", it) }

        return trackMap
    }

     fun getRegion(): String {
        return REGION_NAME
    }


    /**
     * companyId is passed to addMap as given, without the null check that createTrackMap applies
     * to the other ids; dataSource is always omitted for this click.
     */
    fun chatNowClick(requestId: String?, conversationId: String?, productId: String, companyId: String?) {
        // :::accio_chatnow.clk
        BusinessTrackInterface.getInstance().onClickEvent(
            createPageTrackInfo(),
            ":::accio_chatnow.clk",
            createTrackMap(requestId, conversationId, productId, null)
                .addMap("pos", "chatnow")
                .addMap("region", REGION_NAME)
                .addMap("pos", "chatnow").addMap("companyId", companyId)
        )
    }

    /**
     * An empty from is reported as "unknown": "" becomes "unknown", while "push" stays "push".
     */
    fun newDetailExposure(from: String, requestId: String?, conversationId: String?, productId: String, dataSource: String?) {
        // accio_newdetail.exp
        BusinessTrackInterface.getInstance().trackExposure(
            createPageTrackInfo(),
            ":::accio_newdetail.exp",
            "1",
            createTrackMap(requestId, conversationId, productId, dataSource)
                .addMap("from", from.ifEmpty { "unknown" })
        )
    }

    /**
     * Differs from newDetailExposure only in its event name and in having no from field.
     */
    fun trackMainExposure(requestId: String?, conversationId: String?, productId: String, dataSource: String?) {
        // 主区域曝光埋点
        BusinessTrackInterface.getInstance().trackExposure(
            createPageTrackInfo(),
            ":::accio_newdetail.main_exp",
            "1",
            createTrackMap(requestId, conversationId, productId, dataSource)
                .addMap("region", REGION_NAME)
        )
    }

    /**
     * floorKey is the only extra field, and it is non-null, so every floor exposure carries it.
     */
    fun trackFloorExposure(requestId: String?, conversationId: String?, productId: String, dataSource: String?,
                            floorKey: String) {
        // 楼层曝光埋点
        BusinessTrackInterface.getInstance().trackExposure(
            createPageTrackInfo(),
            ":::accio_newdetail.floor_exp",
            "1",
            createTrackMap(requestId, conversationId, productId, dataSource)
                .addMap("region", REGION_NAME)
                .addMap("floorKey", floorKey)
        )
    }

    /**
     * The Int position and index are widened to Long, and pos is fixed to "similar"; positionId 3
     * and index 0 give pos_id 3L and index 0L.
     */
    fun trackCardExposure(requestId: String?, conversationId: String?, productId: String, dataSource: String?,
                          positionId: Int, index: Int) {
        // 卡片曝光埋点
        BusinessTrackInterface.getInstance().trackExposure(
            createPageTrackInfo(),
            ":::accio_product.card_exp",
            "1",
            createTrackMap(requestId, conversationId, productId, dataSource)
                .addMap("region", REGION_NAME)
                .addMap("pos_id", positionId.toLong())
                .addMap("index", index.toLong())
                .addMap("pos", "similar")
        )
    }

    /**
     * Sends only the is_test_user flag, with no product or session ids.
     */
    fun trackPromotionScanDetail() {
        // 促销扫描详情
        BusinessTrackInterface.getInstance().onClickEvent(
            createPageTrackInfo(),
            ":::accio_product.promotion_scan_detail",
            createBaseMap()
        )
    }

    /**
     * requestId is always omitted here; url is the only field beyond the shared ones.
     */
    fun trackVisitClick(productId: String, dataSource: String?, conversationId: String?, url: String) {
        // 访问按钮点击埋点
        BusinessTrackInterface.getInstance().onClickEvent(
            createPageTrackInfo(),
            ":::accio_detail.visit_click",
            createTrackMap(null, conversationId, productId, dataSource)
                .addMap("url", url)
        )
    }

    /**
     * Skips createTrackMap, so no request, conversation or data-source ids are sent;
     * isAddToFavorite true maps to wishAction "add", and false maps to "remove".
     */
    fun trackWishClick(productId: String, positionId: Int, index: Int, pos: String, isAddToFavorite: Boolean) {
        // 收藏按钮点击埋点
        BusinessTrackInterface.getInstance().onClickEvent(
            createPageTrackInfo(),
            ":::accio_product.wish_clk",
            createBaseMap()
                .addMap("productId", productId)
                .addMap("region", REGION_NAME)
                .addMap("pos_id", positionId.toLong())
                .addMap("index", index.toLong())
                .addMap("pos", pos)
                .addMap("wishAction", if (isAddToFavorite) "add" else "remove")
        )
    }

    /**
     * inquiryId is passed under both inquiryId and inquiryUuid, even when it is null; count is a
     * constant Int 1, and type is fixed to "product".
     */
    fun trackInquirySendButton(requestId: String?, conversationId: String?, productId: String, inquiryId: String?) {
        // 询盘发送按钮埋点
        BusinessTrackInterface.getInstance().onClickEvent(
            createPageTrackInfo(),
            ":::accio_inquiry.send_btn",
            createTrackMap(requestId, conversationId, productId, null)
                .addMap("region", REGION_NAME)
                .addMap("count", 1)
                .addMap("type", "product")
                .addMap("inquiryId", inquiryId)
                .addMap("inquiryUuid", inquiryId)
        )
    }

    /**
     * Built from createBaseMap, so dataSource and conversationId reach addMap even when null,
     * unlike the filtered ids elsewhere; the flag is added as a Boolean, not a string.
     */
    fun trackGoToNewDetail(productId: String, dataSource: String?, conversationId: String?, isAliProduct: Boolean) {
        // 跳转到新详情页的埋点
        BusinessTrackInterface.getInstance().onClickEvent(
            createPageTrackInfo(),
            ":::accio_product.go_to_new_detail",
            createBaseMap()
                .addMap("productId", productId)
                .addMap("dataSource", dataSource)
                .addMap("conversationId", conversationId)
                .addMap("isAliProduct", isAliProduct)
                .addMap("pos", "product")
        )
    }

    /**
     * Like trackPromotionScanDetail, this sends only the is_test_user flag, under a different
     * event name.
     */
    fun trackPromotionClickSearch() {
        // 促销搜索点击埋点
        BusinessTrackInterface.getInstance().onClickEvent(
            createPageTrackInfo(),
            ":::accio_product.promotion_clk_search",
            createBaseMap()
        )
    }

    /**
     * Reported as a custom event, with success encoded as "1" or "0". Java callers must pass every
     * argument, because the Kotlin defaults for errorMsg and floorsCount do not apply to Java
     * calls.
     */
    @JvmStatic
    fun trackFirstScreenApi(conversationId: String?, productId: String, dataSource: String?,
                            duration: Long, success: Boolean, errorMsg: String? = null, floorsCount: Int = 0) {
        // 首屏API埋点
        BusinessTrackInterface.getInstance().onCustomEvent(
            createPageTrackInfo(),
            ":::accio_detail.firstscreen_api",
            createTrackMap(null, conversationId, productId, dataSource)
                .addMap("region", REGION_NAME)
                .addMap("duration", duration)
                .addMap("success", if (success) "1" else "0")
                .addMap("errorMsg", errorMsg)
                .addMap("floors_count", floorsCount.toLong())
        )
    }

    /**
     * Sends the same fields as trackFirstScreenApi, including floors_count; only the event name
     * differs.
     */
    @JvmStatic
    fun trackSecondScreenApi(conversationId: String?, productId: String, dataSource: String?,
                             duration: Long, success: Boolean, errorMsg: String? = null, floorsCount: Int = 0) {
        // 二屏API埋点
        BusinessTrackInterface.getInstance().onCustomEvent(
            createPageTrackInfo(),
            ":::accio_detail.secondscreen_api",
            createTrackMap(null, conversationId, productId, dataSource)
                .addMap("region", REGION_NAME)
                .addMap("duration", duration)
                .addMap("success", if (success) "1" else "0")
                .addMap("errorMsg", errorMsg)
                .addMap("floors_count", floorsCount.toLong())
        )
    }

    /**
     * Like the screen API events, but it counts products under product_count instead of
     * floors_count.
     */
    @JvmStatic
    fun trackSimilarApi(conversationId: String?, productId: String, dataSource: String?,
                        duration: Long, success: Boolean, errorMsg: String? = null, productCount: Int = 0) {
        // 相似商品API埋点
        BusinessTrackInterface.getInstance().onCustomEvent(
            createPageTrackInfo(),
            ":::accio_detail.similar_api",
            createTrackMap(null, conversationId, productId, dataSource)
                .addMap("region", REGION_NAME)
                .addMap("duration", duration)
                .addMap("success", if (success) "1" else "0")
                .addMap("errorMsg", errorMsg)
                .addMap("product_count", productCount.toLong())
        )
    }

    /**
     * A null requestId is left out by createTrackMap; duration is sent exactly as given.
     */
    @JvmStatic
    fun trackChatTokenDistributeSucceed(requestId: String?, conversationId: String?, productId: String, duration: Long) {
        // Sent through the same onCustomEvent path as the API timings, without dataSource.
        BusinessTrackInterface.getInstance().onCustomEvent(
            createPageTrackInfo(),
            ":::accio_chatToken.distribute_succeed",
            createTrackMap(requestId, conversationId, productId, null)
                .addMap("region", REGION_NAME)
                .addMap("duration", duration)
        )
    }

    /**
     * Failure counterpart sent through onCustomEvent. The message goes under errMsg rather than
     * errorMsg as in the API-timing events, and because it is non-null it is always passed.
     */
    @JvmStatic
    fun trackChatDistributeFailed(requestId: String?, conversationId: String?, productId: String, duration: Long, errMsg: String) {
        BusinessTrackInterface.getInstance().onCustomEvent(
            createPageTrackInfo(),
            ":::accio_chat.distribute_faile",
            createTrackMap(requestId, conversationId, productId, null)
                .addMap("region", REGION_NAME)
                .addMap("duration", duration)
                .addMap("errMsg", errMsg)
        )
    }

    /**
     * Goes to MonitorTrackInterface rather than BusinessTrackInterface, with no page info, product
     * id or region; success is encoded as "1" or "0", and paramsCount is widened to Long.
     */
    @JvmStatic
    fun trackProductInquiryBridge(inquiryId: String?, paramsCount: Int, success: Boolean, errMsg: String?) {
        // accio_product_inquiry_bridge
        MonitorTrackInterface.getInstance().sendCustomEvent(
            "accio_product_inquiry_bridge",
            createBaseMap()
                .addMap("inquiryId",inquiryId)
                .addMap("params_count",paramsCount.toLong())
                .addMap("success",if (success) "1" else "0")
                .addMap("errMsg",errMsg)
        )
    }
}
