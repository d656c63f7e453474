/*
 * Renders markdown text to Spanned and memoizes the results in a size-bounded LRU cache. The key
 * combines the current theme, the resource configuration and the raw text, so a theme or
 * configuration change produces new entries instead of reusing spans built for the old one.
 */
package unnamed

import android.text.Spanned
import android.util.LruCache
import com.alibaba.android.sourcingbase.SourcingBase

/**
 * 富文本渲染入口。
 */
internal object RichTextRenderer {
    /** 将 raw 渲染为 [Spanned]；仅缓存只含受支持 Span 的结果。 */
    fun toSpanned(raw: String): Spanned {
        val config = SourcingBase.getInstance().applicationContext.resources.configuration
        val cacheKey = "${ThemeUtils.currentTheme()}:$config:$raw"
        cache.get(cacheKey)?.let { return it }

        val spanned = MarkdownRenderer.fromMarkdown2(
            raw,
            styleBuilder = SpannableRenderer(),
            spacingConfig = MarkdownSpacing()
        )

        if (SpannableTextHelper.containsOnlySupportedSpans(spanned)) {
            cache.put(cacheKey, spanned)
        }
        return spanned
    }

    /** 按字符数与 Span 数估算缓存占用。 */
    private val cache = object : LruCache<String, Spanned>(256 * 1024) {
        override fun sizeOf(key: String, value: Spanned): Int {
            // Example: a 10-char key and a 20-char value with 2 spans weigh (30×2)+2×128 = 316
            // units of the 262144 budget.
            val textBytes = (key.length + value.length) * Char.SIZE_BYTES
            val spanCount = value.getSpans(0, value.length, Any::class.java).size
            return textBytes + spanCount * 128
        }
    }
}
