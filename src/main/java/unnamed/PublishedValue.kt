package unnamed

import kotlin.PublishedApi

/**
 * Always returns `null`, whatever [value] is.
 */
@PublishedApi
internal fun nullOf(value: Any?): Any? = null
