/*
 * Caches the first-floor product detail response in a SQLite table keyed by product id.
 * saveProductDetail serializes a JSONObject to text and inserts or updates that product's row,
 * stamped with the current time. queryProductDetail reads the text back and parses it, returning
 * null on a blank id, a missing row or any exception. Each save then calls clearExpiredRecords,
 * which deletes rows older than the interval, at most once per interval, using a last-clear time
 * kept in preferences.
 */
package com.galnetra.android.product.detail.database

import android.annotation.SuppressLint
import android.content.ContentValues
import android.nirvana.core.cache.core.db.ApiTableClazzDeclare
import android.nirvana.core.cache.core.db.SQLiteOpenManager
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import unnamed.DplLogger
import unnamed.EventRegistry
import unnamed.PreferenceHelper

/**
 * Product Detail 本地缓存管理器
 *
 * 使用 SQLite 缓存一楼接口响应数据
 * - 存储查询到的数据到数据库
 * - 根据 productId 查询缓存数据
 * - 定期清理超过 10 天的数据
 */
object ProductDetailDbManager : ApiTableClazzDeclare {

    const val TAG = "ProductDetailDbManager-log"

    const val LAST_CLEAR_TIME_KEY = "lastClearTime"
    /**
     * 10 × 24 × 60 × 60 × 1000 = 864,000,000 ms, which still fits in an Int and is widened to Long
     * in the comparisons below.
     */
    const val CLEAR_INTERVAL_MS = 10 * 24 * 60 * 60 * 1000 // 10 天

    init {
        // Runs once, on first access to this object, so registration happens before any method
        // body executes.
        EventRegistry.getInstance().register(this)
    }


    /**
     * 清理过期数据
     */
    @SuppressLint("Range")
    fun clearExpiredRecords() {
        val context = SourcingBase.getInstance().applicationContext
        val lastClearTimeStamp = PreferenceHelper.getLongFromFile(context, "product", LAST_CLEAR_TIME_KEY)
        // Pruning runs only when the stored time is non-negative and at least 864,000,000 ms have
        // passed since it; otherwise the call does nothing.
        if (lastClearTimeStamp >= 0 && System.currentTimeMillis() - lastClearTimeStamp >= CLEAR_INTERVAL_MS) {
            //大于10天执行清理
            val clearSql = ("DELETE FROM " + "product_detail_first_floor"
                    + " WHERE " + "_timestamp" + " < " + (System.currentTimeMillis() - CLEAR_INTERVAL_MS))
            // Deletes every row whose save time is older than now minus the interval, so a row
            // saved 11 days ago goes and one saved 9 days ago stays.
            SQLiteOpenManager.getInstance().getDatabase().execSQL(clearSql)
            // Recording the time here keeps the next delete at least one interval away, however
            // often saves happen.
            PreferenceHelper.putLongInFile(context, "product", LAST_CLEAR_TIME_KEY, System.currentTimeMillis())
        }
    }

    /**
     * 查询 productId 对应的数据
     *
     * @param productId 产品ID
     * @return 数据JSONObject，如果不存在或查询失败则返回 null
     */
    @SuppressLint("Range")
    fun queryProductDetail(productId : String?): JSONObject? {
        try {
            if (productId.isNullOrEmpty()) {//验证参数是否有效
                return null
            }
            val sql = "select * from ${"product_detail_first_floor"} " +
                    "where ${"_productId"} = ?"
            // The id is bound as a query argument rather than concatenated into the SQL text.
            val cursor = SQLiteOpenManager.getInstance().rawQuery(sql, arrayOf(productId))
            var jsonObject: JSONObject? = null
            // 如果cursor 解析不到数据，可能会发生异常，这里需要校验一下
            if (cursor.moveToFirst()) {
                val dataStr = cursor.getString(cursor.getColumnIndex("_dataStr"))
                if (!dataStr.isNullOrEmpty()) {
                    jsonObject = JSON.parseObject(dataStr)
                }
            }
            cursor.close()
            return jsonObject
        } catch (e: Exception) {
            // Any failure, including a JSON parse error, is logged and reported to the caller as
            // null, just like a cache miss.
            DplLogger.logDebug(TAG, "query product detail data failed: productId=$productId, error=${e.message}")
            return null
        }
    }

    /**
     * 存储 JSONObject 数据到数据库
     * 如果 productId 已存在则更新，否则插入
     *
     * @param productId 产品ID
     * @param dataObj JSONObject 数据对象
     */
    fun saveProductDetail(productId : String, dataObj: JSONObject) {
        // An empty id is ignored, matching queryProductDetail, which never looks one up.
        if (productId.isEmpty()) {
            return
        }

        // JSONObject 转 String，只用于本地缓存保持数据解析一致性
        val dataStr = dataObj.toJSONString()
        val timeStamp = System.currentTimeMillis()

        val db = SQLiteOpenManager.getInstance()
        val values = ContentValues()
        values.put("_productId", productId)
        // The timestamp is rewritten on every save, so re-saving a product restarts its ten-day
        // age.
        values.put("_timestamp", timeStamp)
        values.put("_dataStr", dataStr)

        // Updates the row matching the product id if one exists, otherwise inserts one, keeping at
        // most one cached payload per id.
        db.insertOrUpdate(
            "product_detail_first_floor",
            values,
            "_productId" + " = ?",
            arrayOf(productId)
        )

        // Expiry cleanup runs after each save rather than on a separate schedule.
        clearExpiredRecords()
    }

    override fun getTableClazzDeclare(): ArrayList<Class<*>> {
        val classes = ArrayList<Class<*>>()
        // Declares the one column-definition class for the cache table.
        classes.add(ProductDataBaseConstants.DetailFirstFloorColumns::class.java)
        return classes
    }
}
