package unnamed

import kotlin.reflect.KClass

/**
 * 获取 KClass 的 qualifiedName。
 */
fun KClass<*>.qualifiedOrSimpleName(): String? = qualifiedName
