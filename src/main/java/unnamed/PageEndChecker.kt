/*
 * Decides from paging counts whether a list has reached its end (isLastPage) or may load another
 * page (hasMorePages). Both prefer a known total and fall back to comparing the raw page count
 * with the page size.
 */
package unnamed

/**
 * 分页结束判定纯函数，无副作用、无 Android 依赖。
 */
internal object PageEndChecker {

    private const val DEFAULT_PAGE_SIZE = 20
    private const val DEFAULT_MAX_PAGES = 10

    /**
     * 首屏“是否是最后一页 / 没有下一页”判定。
     */
    fun isLastPage(
        allAuthoritative: Boolean,
        pageRawCount: Int?,
        fetchedCount: Int,
        total: Int?,
        pageSize: Int = DEFAULT_PAGE_SIZE
    ): Boolean {
        // Example: total 40 with 40 fetched gives true; with no total, a raw count of 12 under 20
        // gives true; a raw count of 20 gives false.
        if (!allAuthoritative || pageRawCount == null) return false
        return when {
            total != null -> total >= 0 && fetchedCount >= total
            pageRawCount < pageSize -> true // rawCount 降级
            else -> false
        }
    }

    /**
     * "加载下一页"入口开关。
     * 前置条件：源 status 成功、源类型 command、pageRawCount 非空且不为 0、
     * pageIndex + 1 < maxPages、fetchedCount 非空。
     */
    fun hasMorePages(
        succeeded: Boolean,
        isCommandSource: Boolean,
        pageRawCount: Int?,
        fetchedCount: Int?,
        total: Int?,
        pageIndex: Int,
        pageSize: Int = DEFAULT_PAGE_SIZE,
        maxPages: Int = DEFAULT_MAX_PAGES
    ): Boolean {
        if (!succeeded) return false
        if (!isCommandSource) return false
        if (pageRawCount == null || pageRawCount == 0) return false
        // With the default of 10 pages, indexes 0 to 8 may load more and index 9 stops.
        if (pageIndex + 1 >= maxPages) return false
        if (fetchedCount == null) return false

        return when {
            // Example: total 50 with 40 fetched gives true; with no total, a full raw page of 20
            // assumes more.
            total != null -> fetchedCount < total
            pageRawCount >= pageSize -> true // rawCount 降级
            else -> false
        }
    }
}
