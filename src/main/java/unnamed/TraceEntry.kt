package unnamed

/**
 * 追踪条目（名称与可选输入）
 */
internal data class TraceEntry(
    val name: String,
    val input: String?,
)
