/*
 * LRU bitmap cache whose maxSize is counted in bytes, each entry weighing its allocationByteCount.
 */
package com.galnetra.work.aichat.filepreview.pdf

import android.graphics.Bitmap
import android.util.LruCache

class BitmapCache(
    maxSize: Int,
) : LruCache<String, Bitmap>(maxSize) {

    override fun sizeOf(key: String, value: Bitmap): Int {
        return value.allocationByteCount
    }
}
