/*
 * Every field has a default, so a caller building the product data for goToProductDetail can name
 * only the fields it has.
 */
package com.galnetra.android.product.base.model

import com.alibaba.fastjson.JSONArray

/**
 * productName defaults to "-" and reviewScore to "0", whereas dataSourceLogo and quantityPrices
 * default to null.
 */
data class DetailPassModel(
    val dataSource: String = "",
    val dataSourceLogo: String? = null,
    val productName: String? = "-",
    val mainProductImageUrl: String? = "",
    val inFavorite: Boolean = false,
    val price: String? = "",
    val quantityPrices: JSONArray? = null,
    val verified: Boolean = false,
    val verifiedPro: Boolean = false,
    val moq: String? = "",
    val reviewScore: String? = "0",
    val year: String? = "",
    val country: String? = ""
)
