/*
 * Names the system property for IO parallelism and keeps a hidden Dispatchers.IO accessor that
 * only compiled callers can still reach.
 */
package unnamed

import kotlin.DeprecationLevel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

public const val IO_PARALLELISM_PROPERTY_NAME: String = "kotlinx.coroutines.io.parallelism"

@Deprecated(level = DeprecationLevel.HIDDEN, message = "Should not be used directly")
public val Dispatchers.IO: CoroutineDispatcher
    get() = Dispatchers.IO
