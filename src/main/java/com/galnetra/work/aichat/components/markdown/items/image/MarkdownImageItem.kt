/*
 * Chat item for one markdown image in a reply, carrying its source and an AI-generated flag.
 */
package com.galnetra.work.aichat.components.markdown.items.image

import com.galnetra.work.aichat.model.ChatItem

class MarkdownImageItem(
    val imageSource: ImageSource, 
    val isAiGenerated: Boolean = false
) :
    ChatItem() {

    override val cardType: String = "markdown_image"
    override val cardSource: String = "reply"

    /**
     * For workspace images only the path is used, so the same path under different roots gives the
     * same key.
     */
    val sourceKey:String get() {
        return when(imageSource) {
            is ImageSource.RemoteUrl -> imageSource.url
            is ImageSource.PendingVpsWorkspace -> imageSource.path
            is ImageSource.VpsWorkspace -> imageSource.path
        }
    }

    override val exposureContentKey: String get() {
        return sourceKey
    }

    /**
     * Equality and hashCode use only imageSource and isAiGenerated, so two items with the same
     * source and flag compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MarkdownImageItem) return false
        return imageSource == other.imageSource && isAiGenerated == other.isAiGenerated
    }

    override fun hashCode(): Int {
        return imageSource.hashCode() * 31 + isAiGenerated.hashCode()
    }
}
