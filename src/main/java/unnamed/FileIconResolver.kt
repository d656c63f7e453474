/*
 * Maps a file name, path or URL to a drawable resource by its lowercase extension, so a name with
 * no known extension falls back to the generic attachment icon.
 */
package unnamed

import androidx.annotation.DrawableRes

import com.galnetra.android.app.R

import java.util.Locale

/**
 * 文件后缀 -> 文件图标的映射。
 */
object FileIconResolver {

    /**
     * 按扩展名返回文件图标资源，未知类型返回通用附件图标。
     */
    @DrawableRes
    fun getIconResource(fileName: String): Int = when (extractExtension(fileName)) {
        "pdf" -> R.drawable.ic_accio_work_input_quotation_pdf
        "xls", "xlsx" -> R.drawable.ic_accio_work_input_quotation_xls
        "doc", "docx" -> R.drawable.ic_accio_work_input_quotation_doc
        "ppt", "pptx" -> R.drawable.ic_accio_work_input_quotation_ppt
        "txt" -> R.drawable.ic_accio_work_input_quotation_txt
        "zip", "rar", "7z", "gz", "tar" -> R.drawable.ic_accio_work_input_quotation_zip
        "csv" -> R.drawable.ic_accio_work_input_quotation_csv
        "md", "markdown" -> R.drawable.work_ic_file_markdown
        "html", "htm" -> R.drawable.ic_accio_work_input_quotation_html
        else -> R.drawable.ic_accio_work_input_quotation_attachment
    }

    /**
     * 从文件名或路径中提取**小写**扩展名（不带点）。
     *
     * 处理顺序：先截 `?`（查询），再截 `#`（fragment），最后取最后一个 `.` 之后的部分。
     * 无扩展名时返回空字符串。
     */
    fun extractExtension(fileName: String): String {
        // The query part is cut before the fragment part: "a.txt#x?y" becomes "a.txt#x" and then
        // "a.txt".
        val stripped = fileName
            .substringBefore('?')
            .substringBefore('#')
        // Only the last dot counts, so "backup.tar.gz" gives "gz", "Report.PDF" gives "pdf", and a
        // name with no dot gives "", which maps to the attachment icon.
        return stripped.substringAfterLast('.', missingDelimiterValue = "")
            .lowercase(Locale.ROOT)
    }
}
