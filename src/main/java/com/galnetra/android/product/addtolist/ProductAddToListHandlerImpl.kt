package com.galnetra.android.product.addtolist

import androidx.fragment.app.FragmentActivity

/**
 * The product module's add-to-list handler: the buyer's favourite groups are loaded, then the
 * product is added to the default group, or the create-list dialog opens when there is none.
 */
class ProductAddToListHandlerImpl : ProductAddToListHandler {
    override fun handleAddToList(
        activity: FragmentActivity,
        productId: String,
        dataSource: String,
        conversationId: String,
        requestId: String,
        onSuccess: (() -> Unit)?,
        onError: ((String) -> Unit)?,
    ) {
        AddToListManager.fetchFavoriteGroupsAndAdd(activity, productId, dataSource, conversationId, requestId, onSuccess, onError)
    }
}
