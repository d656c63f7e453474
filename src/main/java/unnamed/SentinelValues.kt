package unnamed

/**
 * 空值哨兵（用于表示 null 值）
 */
@JvmField
val nullSentinel = Sentinel("NULL")

/**
 * 未初始化哨兵
 */
@JvmField
val uninitializedSentinel = Sentinel("UNINITIALIZED")

/**
 * 完成标记
 */
@JvmField
val doneSentinel = Sentinel("DONE")
