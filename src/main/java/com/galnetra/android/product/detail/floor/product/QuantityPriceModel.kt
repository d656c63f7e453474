/*
 * Holds one quantity range and its price, both kept as text.
 */
package com.galnetra.android.product.detail.floor.product

import androidx.annotation.Keep

@Keep
class QuantityPriceModel{
    var quantityRange = ""
    var price = ""
}
