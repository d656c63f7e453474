/*
 * Builds the display label for an image-edit chat item once, on first access: "ImageEdit", then
 * the quoted prompt tagged with a TagSpan.
 */
package unnamed

import android.text.SpannableStringBuilder
import android.text.Spanned
import com.galnetra.work.aichat.model.ChatItem

/**
 * Chat item for an image edit, holding its prompt and result.
 */
data class ImageEditItem(val prompt: String, val result: String) : ChatItem() {
    override val cardSource: String get() = "cot"
    override val cardType: String get() = "image_edit"

    // Lazy spanned prompt label
    val spannedLabel: Spanned by lazy { buildLabel(this) }

    companion object {
        fun buildLabel(item: ImageEditItem): SpannableStringBuilder {
            val builder = SpannableStringBuilder("ImageEdit")
            // An empty prompt leaves just "ImageEdit" with no span.
            if (item.prompt.isNotEmpty()) {
                builder.append(" ")
                // The span starts after the space, so it covers the quotes and the prompt. For
                // example, a 50-character prompt shows its first 40 characters plus an ellipsis.
                val promptStart = builder.length
                val promptDisplay =
                    if (item.prompt.length > 40) item.prompt.substring(0, 40) + "\u2026" else item.prompt
                builder.append("\"$promptDisplay\"")
                builder.setSpan(
                    TagSpan(),
                    promptStart,
                    builder.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            return builder
        }
    }
}
