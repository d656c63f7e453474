package unnamed

/**
 * Hands out a prepare context only while the account is ready; the context is created on first
 * admission and kept, so later attempts and the final report use the same one.
 */
class ContextAdmission(
    private val isAccountReady: () -> Boolean,
    private val createContext: () -> RemoteContext,
) {
    @Volatile
    private var context: RemoteContext? = null

    /** The context of this prepare, or null when the account is not ready. */
    fun acquire(): RemoteContext? {
        if (!isAccountReady()) return null
        return context ?: createContext().also { context = it }
    }

    /** The context created so far, or null when none was created. */
    fun current(): RemoteContext? = context
}
