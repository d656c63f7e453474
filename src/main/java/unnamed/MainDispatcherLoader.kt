package unnamed

import java.util.ServiceLoader
import kotlinx.coroutines.internal.MainDispatcherFactory

// Loader for Dispatchers.Main
internal object MainDispatcherLoader {
    private const val isDebug = false

    init {
        // The fast service loader property is read but its value is not used
        getBooleanOrDefault("kotlinx.coroutines.fast.service.loader", true)
    }

    @JvmField
    val mainDispatcher = loadDispatcher()

    /**
     * Any loading failure becomes a missing dispatcher instead of failing object initialization.
     */
    private fun loadDispatcher(): MainCoroutineDispatcher {
        return try {
            val factories = ServiceLoader.load(MainDispatcherFactory::class.java, MainDispatcherFactory::class.java.classLoader).iterator().asSequence().toList()
            // The factory with the highest loadPriority creates the dispatcher and receives the
            // full list. If there is no factory, or it returns null, a missing dispatcher is
            // created.
            factories.maxByOrNull { it.loadPriority }?.tryCreateDispatcher(factories)
                ?: createMissingDispatcher()
        } catch (e: Throwable) {
            // Service loader can throw an exception as well
            createMissingDispatcher(e)
        }
    }
}
