/*
 * Connects the product module to the app. Constructing it installs the favourite-group handler
 * into AddToListManager, and prepare() starts the favourite-group preload. goToProductDetail
 * stores the pass model and then jumps to the detail route. Add-to-list clicks pass straight
 * through to AddToListManager.handleAddToList. Because the handler is set in init, it is in place
 * before any click goes through this object.
 */
package com.galnetra.android.product.interfaceimpl

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.nirvana.core.bus.route.RouteConfig
import com.galnetra.android.product.addtolist.AddToListManager
import com.galnetra.android.product.addtolist.ProductAddToListHandlerImpl
import com.galnetra.android.product.base.ProductInterface
import com.galnetra.android.product.base.model.DetailPassModel
import unnamed.ProductDetailService

/**
 * The product module's implementation of ProductInterface, named to the interface factory by the
 * manifest's "$$Classpath" meta-data.
 */
class ProductInterfaceImpl : ProductInterface() {

    init {
        // The module's add-to-list clicks go to its favourite-group flow.
        AddToListManager.setHandler(ProductAddToListHandlerImpl())
    }

    override fun prepare() {
        AddToListManager.preloadFavoriteGroups()
    }

    /** Keeps the PASS preview for the page's first frame and opens the product detail route. */
    override fun goToProductDetail(
        from: String,
        context: Context,
        productId: String,
        encodeProductCode: String,
        requestId: String?,
        conversationId: String?,
        passModel: DetailPassModel,
    ) {
        // The model is stored under productId before the jump, which is the same id the route's
        // query carries, so it is in place before the detail page is opened.
        ProductDetailService.putPassModel(productId, passModel)
        val uri = Uri.parse("enalibaba://productDetail").buildUpon()
            .appendQueryParameter("productId", productId)
            .appendQueryParameter("encodeProductCode", encodeProductCode)
            .appendQueryParameter("dataSource", passModel.dataSource)
            .appendQueryParameter("from", from)
        // Optional ids are left out of the query when null rather than sent empty. For example, a
        // null requestId gives a link carrying only productId, encodeProductCode, dataSource, from
        // and perhaps conversationId.
        requestId?.let { uri.appendQueryParameter("requestId", it) }
        conversationId?.let { uri.appendQueryParameter("conversationId", it) }
        RouteConfig.getInstance().getRouteApi().jumpPage(context, uri.build().toString())
    }

    override fun handleAddToListClick(
        activity: Activity,
        productId: String,
        dataSource: String,
        conversationId: String,
        requestId: String,
        onSuccess: (() -> Unit)?,
        onError: ((String) -> Unit)?,
    ) {
        AddToListManager.handleAddToList(activity, productId, dataSource, conversationId, requestId, onSuccess, onError)
    }
}
