package com.galnetra.android.product.base

import android.app.Activity
import android.app.Application
import android.content.Context
import com.galnetra.android.product.base.model.DetailPassModel
import com.alibaba.android.sourcingbase.interfaces.BaseInterface

/**
 * Subclasses must supply prepare, goToProductDetail and handleAddToListClick. init is a no-op
 * here.
 */
abstract class ProductInterface : BaseInterface() {

    abstract fun prepare()

    override fun init(application: Application) {
    }

    /**
     * requestId and conversationId default to null here, while handleAddToListClick defaults them
     * to "".
     */
    abstract fun goToProductDetail(
        from: String,
        context: Context,
        productId: String,
        encodeProductCode: String,
        requestId: String? = null,
        conversationId: String? = null,
        passModel: DetailPassModel,
    )

    /**
     * Handle the click event of the add to list button
     *
     * @param activity Current activity
     * @param productId Product ID
     * @param dataSource Data source
     * @param conversationId Conversation ID（可选）
     * @param requestId Request ID（可选）
     * @param onSuccess Success callback
     * @param onError Error callback
     */
    abstract fun handleAddToListClick(
        activity: Activity,
        productId: String,
        dataSource: String,
        conversationId: String = "",
        requestId: String = "",
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    )

    companion object {
        fun getInterface(type: Class<*>): BaseInterface {
            return BaseInterface.getInterfaceInstance(type)
        }

        @JvmStatic
        fun getInstance(): ProductInterface {
            // The cast throws ClassCastException if the instance registered for ProductInterface
            // is not a ProductInterface.
            return getInterface(ProductInterface::class.java) as ProductInterface
        }
    }
}
