/*
 * Wraps a user's chat message as a chat list item and lazily derives its key and its display text.
 * Each derived value is computed once, on first access, and is declared in the class body, so it
 * is not part of the data-class equality or copy.
 */
package unnamed

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R
import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.sdk.aichat.model.ChatMessage

data class UserQuery(
        val message: ChatMessage,
        val refCards: List<ReferenceCard>? = null
) : ChatItem() {
    // 消息唯一 ID
    val messageKey: String by lazy {
        // Uses messageId if it is non-blank, else requestId if non-blank, else a key made from the
        // content hash and the attachments hash (0 when there are no attachments).
        message.messageId
            ?.takeUnless { it.isBlank() }
            ?: message.requestId?.takeUnless { it.isBlank() }
            ?: "${message.content.hashCode()}:${message.attachments?.hashCode() ?: 0}"
    }
    val parsedContent : ParsedUserQueryText by lazy {
        SkillQuotationParser.buildPrompt(message.content)
    }
    // 查询文本
    val highlightedText: SpannedString by lazy {
        val formattedValue  = parsedContent.formatted
        val primary = getColorSafe(R.color.accio_accent_brand_color)
        val spannable = SpannableStringBuilder(formattedValue.displayText)
        // Each earlier insertion of "@" shifts later text right by one, so ranges must be in
        // ascending order for this running offset to be correct.
        var accumulatedOffset = 0

        formattedValue.pluginRanges.forEach { range ->
            // 原始坐标修正
            val start = range.start + accumulatedOffset
            val end = range.end + accumulatedOffset

            // --- 第一阶段：插入 @ 符 ---
            spannable.insert(start, "@")

            // --- 第二阶段：应用样式 ---
            spannable.setSpan(
                StyleSpan(Typeface.BOLD),
                start,
                end + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            spannable.setSpan(
                ForegroundColorSpan(primary),
                start,
                end + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // 更新偏移量
            accumulatedOffset += 1
        }

        // 转换为 SpannedString
        SpannedString(spannable)
    }
}
