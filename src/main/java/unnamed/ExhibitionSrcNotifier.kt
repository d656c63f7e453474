package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/**
 * The exhibition source (the link the app was opened from) waiting to be reported by the home.
 * It stays pending until consumed or until it expires.
 */
internal object ExhibitionSrcNotifier {
    private val pending = MutableStateFlow<AccioWorkPendingExhibitionSrc?>(null)

    /** The pending source as each change arrives; an expired or absent one reads as null. */
    fun srcEvents(): Flow<String?> = pending.map { entry -> entry?.takeIf { it.isValidAt() }?.src }

    /** The pending source if it is still valid. */
    fun peek(): String? = pending.value?.takeIf { it.isValidAt() }?.src

    fun consumePending() {
        pending.value = null
    }
}
