package com.galnetra.android.product.detail.database

import android.nirvana.core.cache.annotation._DB_TABLE

/**
 * Table declarations of the product detail cache (ProductDetailDbManager.getTableClazzDeclare). SQLiteOpenManager
 * creates one column per static String constant of a declared class; the values are the column names the manager
 * reads and writes.
 */
object ProductDataBaseConstants {

    /** First-floor response cache: one row per product id, with the time it was saved and the JSON text. */
    @_DB_TABLE(name = "product_detail_first_floor")
    object DetailFirstFloorColumns {
        const val TABLE_NAME = "product_detail_first_floor"
        const val PRODUCT_ID = "_productId"
        const val TIMESTAMP = "_timestamp"
        const val DATA_STR = "_dataStr"
    }
}
