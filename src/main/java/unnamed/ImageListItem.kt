/*
 * A chat card listing image URLs, flagged when AI generated.
 */
package unnamed

import com.galnetra.work.aichat.model.ChatItem

/**
 * 图片列表项
 */
data class ImageListItem(
    val imageUrls: List<String>,
    val isAiGenerated: Boolean = false
) : ChatItem() {
    override val cardType: String = "image_list"
    override val cardSource: String = "cot"
}
