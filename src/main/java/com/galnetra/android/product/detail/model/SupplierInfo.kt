package com.galnetra.android.product.detail.model

/** The supplier of the product a detail page shows. */
data class SupplierInfo(
    val supplierAliId: Long? = null,
)
