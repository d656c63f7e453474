package unnamed

import kotlin.reflect.KClass

/**
 * 获取 KClass 的 qualifiedName，若为 null 则返回 simpleName。
 */
fun KClass<*>.qualifiedOrSimpleName(): String? = qualifiedName ?: simpleName
