/*
 * A no-op prepare and a ThreadLocal factory that ignores its argument.
 */
package unnamed

@Suppress("FunctionName")
fun prepare() {}

@Suppress("FunctionName")
fun <T> createThreadLocal(name: Sentinel): ThreadLocal<T> = ThreadLocal<T>()
