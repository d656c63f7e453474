package unnamed

import android.nirvana.core.bus.route.Before
import android.nirvana.core.bus.route.InvokeHandler

/**
 * Runs before the product detail page opens: starts reading the product's stored first screen
 * into ProductDetailService's memory cache, then goes on to the page.
 */
class ProductRouteInterceptor : Before {

    override fun before(h: InvokeHandler, target: RouteRequest) {
        val productId = target.uri?.getQueryParameter("productId")
            ?: target.params?.getString("productId")
        if (!productId.isNullOrEmpty()) {
            ProductDetailService.prefetchFirstFloorData(productId)
        }
        h.invokeNext(target)
    }
}
