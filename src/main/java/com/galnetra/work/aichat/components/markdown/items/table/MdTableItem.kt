/*
 * Parses a markdown table string into a grid of text and image cells once, at construction, and
 * serializes the inputs needed to rebuild it. The init block splits the text into lines, treats a
 * delimiter line as a header marker, and sends every other line through parseRow. It then pads or
 * truncates each row to the first row's width. parseRow resolves image cells through the URL map,
 * ImageSourceResolver and the AI-source set, and renders text cells with MarkdownRenderer. toJson
 * and fromJson/fromString round-trip the constructor arguments plus itemContext, and fromJson
 * rejects a wrong version or a table left with no rows or columns.
 */
package com.galnetra.work.aichat.components.markdown.items.table

import com.galnetra.work.aichat.components.markdown.items.image.ImageSourceResolver
import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.aichat.model.ItemContext
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import unnamed.MarkdownRenderer
import unnamed.MarkdownSpacing
import unnamed.SpannableRenderer

/**
 * markdown table item，支持 TextCell、ImageCell 以及表头高亮
 *      MdTableItem 是一个数据实体，内部会解析 md 内容并做结构化封装
 *
 * @param rawTableText 原始 table markdown 文本
 * @param aigcSources AI 生图来源集合，用于标记图片单元格是否由 AI 生成
 * @param linkType 链接类型，用于解析图片来源
 * @param workspaceRoot 工作目录根路径，用于解析图片来源
 * @param imageArtifactUrls 图片 URL 映射，用于替换图片单元格中的原始 URL
 */
class MdTableItem(
    val rawTableText: String,
    private val aigcSources: Set<String> = emptySet(),
    val linkType: RcLinkType = RcLinkType.PC,
    val workspaceRoot: String? = null,
    private val imageArtifactUrls: Map<String, String> = emptyMap()
) : ChatItem() {

    override val cardType: String
        get() = "markdown_table"

    override val cardSource: String
        get() = "reply"

    /**
     * 是否有表头需要高亮
     */
    val hasHeader: Boolean

    /**
     * 归一化后的行数据，外层为行，内层为列
     */
    val rows: List<List<TableCellContent>>

    /**
     * 归一化后的列数
     */
    val columnCount: Int

    /**
     * Parsing runs only here, so rows, hasHeader and columnCount stay fixed for the item's life;
     * parseRow can read aigcSources, linkType, workspaceRoot and imageArtifactUrls because
     * constructor properties are set before this block runs.
     */
    init {
        // 将 rawTableText 按行分割
        var hasHeader = false
        val rows = mutableListOf<List<TableCellContent>>()
        // Blank lines are dropped before indexing, so index counts only non-blank lines; a
        // delimiter at index 1, right after exactly one parsed row, marks a header, and delimiter
        // lines anywhere else are skipped without effect.
        rawTableText.split("\n").filter { it.isNotBlank() }
            .forEachIndexed { index, item ->
                val trim = item.trim()
                if (trim.matches(DELIMITER_REGEX)) {
                    // 是分隔符，第一个分割符是在第二行（不考虑前置空行）才能算 hasHeader
                    if (index == 1 && rows.size == 1) {
                        hasHeader = true
                    }
                } else {
                    rows.add(parseRow(trim))
                }
            }

        // columnCount 以首行列数为准
        val columnCount = rows.firstOrNull()?.size ?: 0
        // Example with columnCount 3: a row of 5 cells keeps its first 3, and a row of 1 gets 2
        // TableCellContent.empty appended, so every row ends with exactly columnCount cells; input
        // with no parsed rows gives columnCount 0 and an empty list.
        val rn = rows.map { row ->
            when {
                // case 1: 比首行长的，截到首行的列数
                row.size > columnCount -> row.take(columnCount)
                // case 2: 比首行短的，补齐空单元格
                row.size < columnCount -> {
                    val padding = List(columnCount - row.size) { TableCellContent.empty }
                    row + padding
                }
                // case 3: 和首行等长
                else -> row
            }
        }
        this.hasHeader = hasHeader
        // 表头文本单元格加粗渲染
        this.rows = rn.mapIndexed { index, row ->
            if (hasHeader && index == 0) {
                // Only Text cells with non-empty raw in the first row are re-rendered, and only
                // when hasHeader is set; the new cell keeps the same raw, so only rendered
                // changes, while image and empty cells pass through as they are.
                row.map { cell ->
                    if (cell is TableCellContent.Text && cell.raw.isNotEmpty()) {
                        val text = "" + cell.raw + "**"
                        val rendered = MarkdownRenderer.fromMarkdown2(text, SpannableRenderer(), MarkdownSpacing())
                        TableCellContent.Text(raw = cell.raw, rendered = rendered)
                    } else {
                        cell
                    }
                }
            } else {
                row
            }
        }
        this.columnCount = columnCount
    }

    /**
     * Outer pipes are stripped once and the rest is split on every pipe, so "| a | b |" yields two
     * cells, and any pipe inside cell text also starts a new cell.
     */
    private fun parseRow(line: String): List<TableCellContent> {
        // parseRow 时去掉分割符的 |
        return line.removePrefix("|").removeSuffix("|")
            .split("|").map { text ->
                val trim = text.trim()

                // A cell counts as an image only when its whole trimmed text matches
                // IMAGE_LINK_REGEX; the first capture group is taken as the raw URL.
                val match = IMAGE_LINK_REGEX.matchEntire(trim)
                if (match != null) {
                    val rawUrl = match.groupValues[1]
                    // The URL map replaces the raw URL when it has an entry for it; the AI check
                    // tests both the raw and the replaced URL, so an aigcSources entry for either
                    // one marks the cell.
                    val url = imageArtifactUrls[rawUrl] ?: rawUrl
                    val source = ImageSourceResolver.resolve(url, linkType, workspaceRoot)
                    val isGenerateByAi = aigcSources.contains(rawUrl) || aigcSources.contains(url)
                    TableCellContent.Image(url = url, imageSource = source, isAiGenerated = isGenerateByAi)
                } else {
                    val rendered = MarkdownRenderer.fromMarkdown2(trim, SpannableRenderer(), MarkdownSpacing())
                    TableCellContent.Text(raw = trim, rendered = rendered)
                }
            }
    }

    /**
     * Stores the constructor inputs rather than the parsed rows, so fromJson rebuilds the grid by
     * parsing rawTableText again; itemContext is written alongside.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        json["version"] = VERSION
        json["rawTableText"] = rawTableText
        json["linkType"] = if (linkType == RcLinkType.VPS) "" else ""
        json["workspaceRoot"] = workspaceRoot
        json["aigcSources"] = JSONArray(ArrayList<Any?>(aigcSources))
        val urlMap = JSONObject()
        imageArtifactUrls.forEach { (key, value) ->
            urlMap[key] = value
        }
        json["imageArtifactUrls"] = urlMap
        json["itemContext"] = itemContext.toJson()
        return json
    }

    companion object {
        private const val VERSION = 1
        private val IMAGE_LINK_REGEX = Regex("")
        private val DELIMITER_REGEX = Regex("")

        /**
         * Every Throwable is caught, so bad JSON, a JSON null, or anything fromJson rejects all
         * come back as null.
         */
        fun fromString(json: String): MdTableItem? {
            try {
                val jsonObject = JSON.parseObject(json) ?: return null
                return fromJson(jsonObject)
            } catch (_: Throwable) {
                return null
            }
        }

        fun fromJson(json: JSONObject): MdTableItem? {
            try {
                val version = json.getInteger("version")
                // Only the exact current VERSION is accepted; a missing or different version
                // yields null rather than a partial parse.
                if (version == null || version != VERSION) return null
                val rawTableText = json["rawTableText"] as? String
                if (rawTableText.isNullOrBlank()) return null
                val linkType = when (json.getString("linkType")) {
                    "" -> RcLinkType.PC
                    "" -> RcLinkType.VPS
                    else -> return null
                }
                // A missing array or object becomes empty, and non-string entries in aigcSources
                // or non-string values in imageArtifactUrls are dropped.
                val aigcSources = json.getJSONArray("aigcSources")
                    ?.mapNotNull { it as? String }
                    ?.toSet()
                    ?: emptySet()
                val imageArtifactUrls = json.getJSONObject("imageArtifactUrls")
                    ?.entries
                    ?.mapNotNull { (key, value) ->
                        (value as? String)?.let { key to it }
                    }
                    ?.toMap()
                    ?: emptyMap()
                val item = MdTableItem(
                    rawTableText = rawTableText,
                    aigcSources = aigcSources,
                    linkType = linkType,
                    workspaceRoot = json.getString("workspaceRoot"),
                    imageArtifactUrls = imageArtifactUrls
                )
                // ItemContext.fromJson receives the stored object as read, which is null when the
                // key is absent; anything it throws lands in the catch and returns null.
                item.itemContext = json.getJSONObject("itemContext").let(ItemContext.Companion::fromJson)
                // Checked after construction because the counts come from the parse in init; text
                // made only of delimiter lines yields no rows and is rejected here.
                if (item.columnCount <= 0 || item.rows.isEmpty()) return null
                return item
            } catch (_: Throwable) {
                return null
            }
        }
    }
}
