/*
 * A chat card for a web fetch result, holding the fetched URLs and content; its title is built
 * once on first use, and only its URL count is styled with TagSpan.
 */
package unnamed

import android.text.SpannableStringBuilder
import android.text.Spanned
import com.galnetra.work.aichat.model.ChatItem

/**
 * WebFetch结果块
 */
data class WebFetchItem(
    val urls: List<String>,
    val content: String
) : ChatItem() {
    override val cardType: String = "web_fetch"
    override val cardSource: String = "cot"

    /**
     * 懒加载构建标题 Span：显示 "WebFetch" 标签 + "N urls"
     */
    private val titleSpan by lazy { buildTitleSpan(this) }

    companion object {
        private fun buildTitleSpan(item: WebFetchItem): SpannableStringBuilder {
            return SpannableStringBuilder().apply {
                append("WebFetch ")
                // Records where the count begins so TagSpan covers only "N urls", e.g. offset 9
                // after "WebFetch ".
                val startIdx = length
                append("${item.urls.size} urls")
                setSpan(TagSpan(), startIdx, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
    }

    /**
     * 获取标题
     */
    fun getTitle(): Spanned = titleSpan
}
