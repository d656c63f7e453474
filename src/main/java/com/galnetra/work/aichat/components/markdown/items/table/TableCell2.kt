package com.galnetra.work.aichat.components.markdown.items.table

import com.galnetra.work.aichat.components.markdown.items.image.ImageSource

/**
 * 表格单元格，分为文本单元格和图片单元格两种
 */
sealed class TableCell2 {
    data class Text(
        val raw: String,
        val rendered: CharSequence
    ) : TableCell2()

    data class Image(
        val url: String,
        val imageSource: ImageSource,
        val isAiGenerated: Boolean = false,
    ) : TableCell2()

    companion object {
        // 空文本
        val empty = Text(raw = "", rendered = "")
    }
}
