package unnamed

/**
 * 分组显示内容
 */
data class GroupSection<T>(
    val groupId: String,
    val title: String,
    val items: List<T>
)
