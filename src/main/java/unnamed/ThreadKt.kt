/*
 * Provides a thread-local value with a lazy default, and a helper that builds, configures and
 * optionally starts a thread that runs a block.
 */
package unnamed

inline fun <T> ThreadLocal<T>.getOrSetDefault(default: () -> T): T {
    val value = get()
    // A stored null counts as unset, so if default returns null it runs again on the next call.
    if (value == null) {
        val newValue = default()
        set(newValue)
        return newValue
    }
    return value
}

fun newThread(
    start: Boolean = true, isDaemon: Boolean = false,
    contextClassLoader: ClassLoader? = null, name: String? = null,
    priority: Int = -1, block: () -> Unit
): Thread {
    return object : Thread() {
        override fun run() {
            block()
        }
    }.apply {
        if (isDaemon) this.isDaemon = true
        if (priority > 0) this.priority = priority
        if (name != null) this.name = name
        if (contextClassLoader != null) this.contextClassLoader = contextClassLoader
        if (start) this.start()
    }
}
