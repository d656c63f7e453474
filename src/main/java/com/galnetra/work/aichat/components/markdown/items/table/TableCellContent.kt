/*
 * Models one table cell either as text, holding its raw markdown and rendered form, or as an image
 * with its resolved source and AI-generated flag; MdTableItem builds these and MdTableLayout binds
 * them to cells.
 */
package com.galnetra.work.aichat.components.markdown.items.table

import com.galnetra.work.aichat.components.markdown.items.image.ImageSource

/**
 * 表格单元格，分为文本单元格和图片单元格两种
 */
sealed class TableCellContent {
    data class Text(
        val raw: String,
        val rendered: CharSequence
    ) : TableCellContent()

    data class Image(
        val url: String,
        val imageSource: ImageSource,
        val isAiGenerated: Boolean = false,
    ) : TableCellContent()

    /**
     * empty is one shared instance, with both raw and rendered empty, used to pad short rows.
     */
    companion object {
        // 空文本
        val empty = Text(raw = "", rendered = "")
    }
}
