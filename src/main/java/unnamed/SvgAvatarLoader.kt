/*
 * Turns SVG avatars into square bitmaps, either from a URL fetched over HTTP or from an inline
 * string, and caches them in one memory LRU keyed by source and pixel size. Loading checks the
 * cache, fetches the text, renders it, then stores the result. Fetch and render swallow every
 * exception and return null, so callers see a null bitmap for any failure.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.TrafficStats
import android.util.LruCache
import com.caverock.androidsvg.SVG
import java.net.HttpURLConnection
import java.net.URL

/**
 * 轻量 SVG 头像加载器：内存缓存 + 网络拉取后渲染为 Bitmap。
 */
internal object SvgAvatarLoader {

    private const val CACHE_SIZE_BYTES = 4 * 1024 * 1024 // 4 MiB

    /**
     * sizeOf returns byte counts, so the limit is 4 MiB of pixels; a 96px ARGB_8888 bitmap is
     * 96×96×4 = 36864 bytes, so 113 such bitmaps fit before the oldest is evicted.
     */
    private val bitmapCache = object : LruCache<String, Bitmap>(CACHE_SIZE_BYTES) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /** 拉取 SVG 时使用的 TrafficStats 线程 tag。 */
    private const val TRAFFIC_STATS_TAG = 707600
    private const val UNSET_THREAD_TAG = -1

    private const val CONNECT_TIMEOUT_MS = 8_000
    private const val READ_TIMEOUT_MS = 8_000

    /** 同步拉取 SVG 原文；必须在后台线程调用。仅接受 2xx 响应。 */
    private fun fetchSvgText(url: String): String? =
        runCatching {
            // The previous tag is kept so the finally block can restore it and leave the calling
            // thread's traffic tagging unchanged.
            val previous = TrafficStats.getThreadStatsTag()
            TrafficStats.setThreadStatsTag(TRAFFIC_STATS_TAG)
            try {
                val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    requestMethod = "GET"
                }
                try {
                    val code = connection.responseCode
                    // Any status outside 2xx gives null without reading the body, and nothing is
                    // cached for it.
                    if (code !in 200..299) {
                        null
                    } else {
                        connection.inputStream.bufferedReader().use { it.readText() }
                    }
                } finally {
                    connection.disconnect()
                }
            } finally {
                if (previous == UNSET_THREAD_TAG) {
                    TrafficStats.clearThreadStatsTag()
                } else {
                    TrafficStats.setThreadStatsTag(previous)
                }
            }
        }.getOrNull()

    /**
     * 同步返回 [sizePx]×[sizePx] 的 Bitmap；必须在后台线程调用。
     * 命中内存缓存时直接返回；未命中则下载并栅格化。
     */
    internal fun loadBitmap(url: String, sizePx: Int): Bitmap? {
        if (sizePx <= 0) return null
        // Size is part of the key, so the same URL at 48 and 96 pixels is cached as two bitmaps.
        val cacheKey = "$url#$sizePx"
        bitmapCache.get(cacheKey)?.let { return it }
        val svgText = fetchSvgText(url) ?: return null
        val bitmap = renderSvg(svgText, sizePx) ?: return null
        bitmapCache.put(cacheKey, bitmap)
        return bitmap
    }

    private fun renderSvg(svgText: String, sizePx: Int): Bitmap? =
        runCatching {
            val svg = SVG.getFromString(svgText)
            // Setting both document dimensions to sizePx scales the drawing to fill the square
            // bitmap created next.
            svg.setDocumentWidth(sizePx.toFloat())
            svg.setDocumentHeight(sizePx.toFloat())
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            svg.renderToCanvas(Canvas(bitmap))
            bitmap
        }.getOrNull()

    /**
     * 渲染行内 SVG 字符串；无网络，仅内存缓存。
     */
    internal fun renderInlineSvg(svgText: String, sizePx: Int): Bitmap? {
        if (sizePx <= 0) return null
        // Keyed by the string's hash code and size, with a prefix that keeps inline entries apart
        // from URL keys.
        val cacheKey = "inline_${svgText.hashCode()}#$sizePx"
        bitmapCache.get(cacheKey)?.let { return it }
        val bitmap = renderSvg(svgText, sizePx) ?: return null
        bitmapCache.put(cacheKey, bitmap)
        return bitmap
    }

    private const val TAG = "AccioWork-SvgAvatar"
}
