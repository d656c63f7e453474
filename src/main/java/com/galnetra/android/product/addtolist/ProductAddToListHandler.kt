package com.galnetra.android.product.addtolist

import androidx.fragment.app.FragmentActivity

/**
 * What AddToListManager hands a signed-in add-to-list click to (the one handler it keeps).
 */
interface ProductAddToListHandler {
    fun handleAddToList(
        activity: FragmentActivity,
        productId: String,
        dataSource: String,
        conversationId: String,
        requestId: String,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null,
    )
}
