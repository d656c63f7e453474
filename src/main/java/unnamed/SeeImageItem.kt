/*
 * Chat card for viewed images. Its styled label is built once, on first access, from the image
 * paths.
 */
package unnamed

import android.text.SpannableStringBuilder
import android.text.Spanned
import com.galnetra.work.aichat.model.ChatItem

/**
 * Chat item for viewed images; its label shows the file name of a single image or the image count.
 */
data class SeeImageItem(
    val imagePaths: List<String>,
    val result: String,
) : ChatItem() {

    override val cardType: String = "see_image"
    override val cardSource: String = "cot"

    /**
     * Built lazily from the constructor values, so later reads return the same Spanned.
     */
    val spannedLabel: Spanned by lazy { buildLabel(this) }

    private companion object {
        fun buildLabel(item: SeeImageItem): SpannableStringBuilder {
            return SpannableStringBuilder("SeeImage").apply {
                // With no paths, the label is just "SeeImage".
                if (item.imagePaths.isNotEmpty()) {
                    if (item.imagePaths.size == 1) {
                        // A path with no slash is used whole as the file name.
                        val filename = item.imagePaths[0].substringAfterLast('/')
                        // Example: a 45-character name becomes its first 40 characters plus an
                        // ellipsis.
                        val truncated = if (filename.length > 40) filename.take(40) + "…" else filename
                        append(" ")
                        val start = length
                        append(truncated)
                        // The span covers only the appended name, not the "SeeImage " prefix.
                        setSpan(TagSpan(), start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    } else {
                        append(" ")
                        val start = length
                        // Example: three paths give "SeeImage 3 images".
                        append("${item.imagePaths.size} images")
                        setSpan(TagSpan(), start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                }
            }
        }
    }
}
