/*
 * Reports click and exposure events for product cards, supplier cards, products shown inside
 * supplier cards, and the tab and view-more controls, all through UtTrackManager. Card events
 * share parameter builders that turn a card plus page, request and conversation identifiers into a
 * string map, while tab and view-more events build their maps inline. Each exposure call checks a
 * per-kind in-memory key set held by this singleton, so an exposure is reported once per key for
 * as long as the object lives, and later calls with the same key are dropped. Clicks are never
 * deduplicated.
 */
package unnamed

/**
 * Shared tracking helper for Accio product / supplier UT events.
 *
 * Event naming conventions:
 *   - Product card clicks:   `:::accio_product.go_to_ext_site`, `:::accio_product.go_to_new_detail`
 *   - Product card exposure: `:::accio_product.card_exp`
 *   - Supplier card clicks:  `:::accio_supplier.go_to_ext_site`
 *   - Supplier card exposure: `:::accio_supplier.card_exp`
 *   - Supplier product:      `:::accio_supplier_product.clk`, `:::accio_supplier.product_exp`
 *   - Tab / more actions:    `:::accio_product.product_tab_clk`, `:::accio_product.supplier_tab_clk`,
 *                             `:::accio_product.view_more_clk`, `:::accio_supplier.view_more_clk`
 */

object AccioTracker {

    /** Per-conversation product card exposure dedupe keys. */
    private val exposedProductKeys: MutableSet<String> = mutableSetOf()

    /** Per-conversation supplier card exposure dedupe keys. */
    private val exposedSupplierKeys: MutableSet<String> = mutableSetOf()

    /** Per-conversation supplier product exposure dedupe keys. */
    private val exposedSupplierProductKeys: MutableSet<String> = mutableSetOf()

    // ── Param builders ──────────────────────────────────────────────────

    private fun buildProductParams(
        product: ProductCardData,
        fromPage: String,
        requestId: String,
        conversationId: String
    ): Map<String, String> =
        buildMap {
            put("productId", product.productId)
            put("companyId", product.companyId)
            put("dataSource", product.dataSource)
            put("fromPage", fromPage)
            // Empty request or conversation ids are left out of the map rather than sent as empty
            // values, unlike the tab and view-more events below, which send them even when empty.
            if (requestId.isNotEmpty()) put("requestId", requestId)
            if (conversationId.isNotEmpty()) put("conversationId", conversationId)
        }

    /**
     * Same shape as the product builder without productId; here the supplier card itself supplies
     * companyId.
     */
    private fun buildSupplierParams(
        supplier: SupplierCard,
        fromPage: String,
        requestId: String,
        conversationId: String
    ): Map<String, String> =
        buildMap {
            put("companyId", supplier.companyId)
            put("dataSource", supplier.dataSource)
            put("fromPage", fromPage)
            if (requestId.isNotEmpty()) put("requestId", requestId)
            if (conversationId.isNotEmpty()) put("conversationId", conversationId)
        }

    private fun buildSupplierProductParams(
        product: SupplierProductItem,
        parentCompanyId: String,
        fromPage: String,
        requestId: String,
        conversationId: String
    ): Map<String, String> =
        buildMap {
            put("productId", product.productId)
            // companyId comes from the caller's parentCompanyId argument, not from the product
            // item.
            put("companyId", parentCompanyId)
            put("dataSource", product.dataSource)
            put("fromPage", fromPage)
            if (requestId.isNotEmpty()) put("requestId", requestId)
            if (conversationId.isNotEmpty()) put("conversationId", conversationId)
        }

    // ── Product card ────────────────────────────────────────────────────

    fun trackProductClick(
        product: ProductCardData,
        fromPage: String,
        requestId: String = "",
        conversationId: String = ""
    ) {
        val params = buildProductParams(product, fromPage, requestId, conversationId)
        with(UtTrackManager) {
            trackClick(":::accio_product.go_to_ext_site", params)
            // Flagged products also report a second, detail-page click, so one tap yields two
            // events built from the same params map.
            if (product.isAlibabaSource) {
                trackClick(":::accio_product.go_to_new_detail", params)
            }
        }
    }

    fun trackProductCardExposure(
        product: ProductCardData,
        fromPage: String,
        requestId: String = "",
        conversationId: String = ""
    ) {
        // Set.add returns false when the key is already present, so a repeat exposure returns
        // here. Keys combine conversation and product id: product p1 in conversations c1 and c2
        // gives the keys c1:p1 and c2:p1 and is reported twice, while calls without a
        // conversationId all share the key :p1.
        if (!exposedProductKeys.add("$conversationId:${product.productId}")) {
            return
        }
        UtTrackManager.trackExposure(":::accio_product.card_exp", buildProductParams(product, fromPage, requestId, conversationId))
    }

    // ── Supplier card ───────────────────────────────────────────────────

    fun trackSupplierClick(
        supplier: SupplierCard,
        fromPage: String,
        requestId: String = "",
        conversationId: String = ""
    ) {
        val params = buildSupplierParams(supplier, fromPage, requestId, conversationId)
        // Supplier clicks report only the external-site event, with no second detail event.
        UtTrackManager.trackClick(":::accio_supplier.go_to_ext_site", params)
    }

    fun trackSupplierCardExposure(
        supplier: SupplierCard,
        fromPage: String,
        requestId: String = "",
        conversationId: String = ""
    ) {
        // Supplier exposure dedupes on conversation plus companyId, so a supplier shown again in
        // the same conversation is reported once.
        if (!exposedSupplierKeys.add("$conversationId:${supplier.companyId}")) {
            return
        }
        UtTrackManager.trackExposure(":::accio_supplier.card_exp", buildSupplierParams(supplier, fromPage, requestId, conversationId))
    }

    // ── Supplier-product card ───────────────────────────────────────────

    fun trackSupplierProductClick(
        product: SupplierProductItem,
        parentCompanyId: String,
        fromPage: String,
        requestId: String = "",
        conversationId: String = ""
    ) {
        // Not deduplicated; every tap is reported.
        UtTrackManager.trackClick(
            ":::accio_supplier_product.clk",
            buildSupplierProductParams(product, parentCompanyId, fromPage, requestId, conversationId)
        )
    }

    fun trackSupplierProductExposure(
        product: SupplierProductItem,
        parentCompanyId: String,
        fromPage: String,
        requestId: String = "",
        conversationId: String = ""
    ) {
        // The key also holds the parent company, so one product id listed under two suppliers in
        // the same conversation is reported once per supplier, for example as c1:s1:p1 and
        // c1:s2:p1.
        if (!exposedSupplierProductKeys
                .add("$conversationId:$parentCompanyId:${product.productId}")
        ) {
            return
        }
        UtTrackManager.trackExposure(
            ":::accio_supplier.product_exp",
            buildSupplierProductParams(product, parentCompanyId, fromPage, requestId, conversationId)
        )
    }

    // ── Tab / action events ─────────────────────────────────────────────

    fun trackProductTabClick(
        isProduct: Boolean,
        channelId: String,
        previousChannelId: String,
        requestId: String,
        conversationId: String
    ) {
        // isProduct picks between the product-tab and supplier-tab event names; all four params
        // are sent as given, empty strings included, unlike the card builders.
        UtTrackManager.trackClick(
            if (isProduct) ":::accio_product.product_tab_clk"
            else ":::accio_product.supplier_tab_clk",
            mapOf(
                "channelId" to channelId,
                "previousChannelId" to previousChannelId,
                "requestId" to requestId,
                "conversationId" to conversationId
            )
        )
    }

    fun trackViewMoreClick(
        isProduct: Boolean,
        query: String,
        channelId: String,
        requestId: String,
        conversationId: String
    ) {
        // isProduct picks the product or supplier view-more event; query and channel are sent with
        // it, and empty values are still included.
        UtTrackManager.trackClick(
            if (isProduct) ":::accio_product.view_more_clk"
            else ":::accio_supplier.view_more_clk",
            mapOf(
                "query" to query,
                "channelId" to channelId,
                "requestId" to requestId,
                "conversationId" to conversationId
            )
        )
    }
}
