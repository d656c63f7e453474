package com.alibaba.hermes.im.conversationlist.database

import android.content.ContentValues
import com.alibaba.im.common.cache.DbCacheInterface

/**
 * The conversation list's own table in the app's database: per account, the product picture url
 * shown for each chat partner (created on first use).
 */
object CLDataBaseManager {

    private const val TABLE = "_cl_product_pic_url"

    @Volatile
    private var tableReady = false

    private fun ensureTable() {
        if (!tableReady) {
            DbCacheInterface.getInstance().execSQL(
                "CREATE TABLE IF NOT EXISTS $TABLE (_self_ali_id TEXT NOT NULL, _target_ali_id TEXT NOT NULL, " +
                    "_pic_url TEXT, PRIMARY KEY (_self_ali_id, _target_ali_id))"
            )
            tableReady = true
        }
    }

    /** The account's partner ali id -> picture url; empty when nothing is stored or no database is open. */
    fun queryProductPicUrlList(selfAliId: String): Map<String, String> {
        val result = HashMap<String, String>()
        try {
            ensureTable()
            DbCacheInterface.getInstance()
                .query("SELECT _target_ali_id, _pic_url FROM $TABLE WHERE _self_ali_id=?", arrayOf(selfAliId))
                ?.use { cursor ->
                    while (cursor.moveToNext()) {
                        val url = cursor.getString(1)
                        if (!url.isNullOrEmpty()) {
                            result[cursor.getString(0)] = url
                        }
                    }
                }
        } catch (e: IllegalStateException) {
            // no database open
        }
        return result
    }

    /** Stores (or replaces) the account's picture urls. */
    fun saveProductPicUrlList(selfAliId: String, aliId2PicUrlMap: Map<String, String>) {
        ensureTable()
        for ((targetAliId, url) in aliId2PicUrlMap) {
            val values = ContentValues()
            values.put("_self_ali_id", selfAliId)
            values.put("_target_ali_id", targetAliId)
            values.put("_pic_url", url)
            DbCacheInterface.getInstance().save(TABLE, values, "_self_ali_id=? AND _target_ali_id=?", arrayOf(selfAliId, targetAliId))
        }
    }
}
