/*
 * parseIntent must run before start, because start closes the view when no product id came in.
 * Otherwise start shows loading, registers onScreens for the product id and then asks the service
 * to load. Each callback merges the stored first screen with any new second screen and hands the
 * result to the view. The click handlers read the stored first screen, and destroy drops the
 * callback again.
 */
package unnamed

import android.content.Intent
import android.nirvana.core.bus.route.RouteConfig
import android.widget.Toast
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.galnetra.android.product.detail.contract.ProductDetailContract
import com.galnetra.android.product.detail.floor.FloorDataParser
import com.galnetra.android.product.detail.model.SupplierInfo

/**
 * The product detail page's presenter: reads the product from the route, registers with
 * ProductDetailService, which answers at once with the cached first screen (or the PASS preview)
 * and again when each screen loads, and turns every floor view into its floor model by its key.
 */
class ProductDetailPresenter(private val view: ProductDetailContract.View) {

    /**
     * Replaced by parseIntent; onScreens later fills in its supplier.
     */
    var productDetailContext = FloorContext()
        private set

    private var encodeProductCode: String? = null
    /**
     * Kept across callbacks so that a later call that brings only the second screen (first null)
     * still shows the first-screen floors, and so the click handlers can read chatToken,
     * supplierInfo and the product floor.
     */
    private var firstFloorData: JSONObject? = null

    /**
     * Keyed by each floor's "key" field; parseFloors drops any floor whose key has no entry here.
     */
    private val parsers: Map<String, FloorDataParser> = mapOf(
        "product" to ProductFloorDataParser(),
        "supplier" to SupplierFloorParser(),
        "keyAttributes" to FloorAttributesParser(),
        "picture" to PictureFloorParser(),
        "certification" to CertificationFloorParser(),
        "review" to ReviewFloorParser(),
    )

    /** The route's query parameters win over extras of the same name. */
    fun parseIntent(intent: Intent) {
        // With no route uri (intent.data null), only the extras are read; the result is null when
        // neither source has the name.
        fun param(name: String) = intent.data?.getQueryParameter(name) ?: intent.getStringExtra(name)
        productDetailContext = FloorContext(
            requestId = param("requestId"),
            productId = param("productId").orEmpty(),
            conversationId = param("conversationId"),
            dataSource = param("dataSource").orEmpty(),
        )
        encodeProductCode = param("encodeProductCode")
    }

    fun start() {
        val context = productDetailContext
        if (context.productId.isEmpty()) {
            view.close()
            return
        }
        view.showLoading()
        // The callback is in place before the load starts, so whatever screens the load delivers
        // reach onScreens.
        ProductDetailService.registerCallback(context.productId) { first, second -> onScreens(first, second) }
        ProductDetailService.loadProductDetail(
            context.productId, encodeProductCode, context.dataSource, context.conversationId, context.requestId
        )
    }

    private fun onScreens(first: JSONObject?, second: JSONObject?) {
        if (first != null) {
            firstFloorData = first
            // The supplier is set only when supplierInfo exists and holds a supplierAliId;
            // otherwise it keeps its earlier value.
            supplierInfo(first)?.getLong("supplierAliId")?.let { productDetailContext.supplier = SupplierInfo(it) }
        }
        // For example, a call with (first, null) shows the first-screen floors only, and a later
        // call with (null, second) shows the stored first-screen floors followed by the
        // second-screen floors. Loading is hidden on every call.
        val items = parseFloors(firstFloorData?.getJSONArray("floorViews")) + parseFloors(second?.getJSONArray("floorViews"))
        view.hideLoading()
        view.showData(items)
    }

    /**
     * A null array gives an empty list. Entries that are not objects, keys with no parser, and
     * parsers that return null are all skipped.
     */
    private fun parseFloors(floorViews: JSONArray?): List<FloorKeyItem> =
        floorViews.orEmpty().mapNotNull { floor ->
            (floor as? JSONObject)?.let { parsers[it.getString("key")]?.parse(it) }
        }

    private fun supplierInfo(first: JSONObject): JSONObject? = first.getJSONObject("supplierInfo")

    /**
     * The "data" object of the first floor keyed "product". It is null when there is no first
     * screen or no product floor.
     */
    private fun productFloorData(): JSONObject? =
        firstFloorData?.getJSONArray("floorViews").orEmpty()
            .firstOrNull { (it as? JSONObject)?.getString("key") == "product" }
            .let { (it as? JSONObject)?.getJSONObject("data") }

    fun handleChatNowClick() {
        val context = productDetailContext
        val first = firstFloorData
        // chatToken is null and supplierAliId is 0 when the first screen has not arrived or has no
        // supplier id.
        val model = ChatNowModel(
            productId = context.productId,
            conversationId = context.conversationId,
            dataSource = context.dataSource,
            chatToken = first?.getString("chatToken"),
            supplierAliId = first?.let { supplierInfo(it) }?.getLong("supplierAliId") ?: 0L,
        )
        val activity = view.getActivity()
        // The service's loading state and error messages are shown through the view and a short
        // toast.
        ChatNowService.handleChatNowClick(
            context.requestId, context.conversationId, activity, model,
            onLoadingStateChange = { loading -> if (loading) view.showLoading() else view.hideLoading() },
            onError = { message -> ToastHelper.showToastWithDuration(activity, message, Toast.LENGTH_SHORT) },
        )
    }

    /** Opens the product on its source site, when the product floor names its address. */
    fun handleVisitSiteClick() {
        val url = productFloorData()?.getString("productUrl")
        if (url.isNullOrEmpty()) return
        RouteConfig.getInstance().getRouteApi().jumpPage(view.getActivity(), url)
    }

    fun destroy() {
        // Removed under the product id used at registration, so no late screen reaches a destroyed
        // view.
        ProductDetailService.removeCallback(productDetailContext.productId)
    }
}
