package unnamed

/**
 * 追踪条目（名称与可选输入）
 */
data class TraceEntry(
    val name: String,
    val input: String?,
)
