/*
 * Holds items with their source, an authoritative flag and an error. toResult succeeds only when
 * items are non-null and either authoritative or allowed as fallback. Otherwise it fails with the
 * stored error, or with a FeatureUnavailableException when there is none.
 */
package unnamed

import com.galnetra.work.feature.FeatureSource
import com.galnetra.work.feature.coordinator.FeatureUnavailableException

class FeatureResult<T>(
    val items: List<T>?,
    val source: FeatureSource?,
    private val authoritative: Boolean,
    val error: Throwable?
) {
    fun resultWithoutFallback(): Result<List<T>> {
        return toResult(allowFallback = false)
    }

    /**
     * Returns the items even when they did not come from an authoritative source.
     */
    fun resultWithFallback(): Result<List<T>> {
        return toResult(allowFallback = true)
    }

    fun isAuthoritative(): Boolean {
        return authoritative
    }

    fun toResult(allowFallback: Boolean = true): Result<List<T>> {
        val itemsValue = items
        return if (itemsValue != null && (authoritative || allowFallback)) {
            Result.success(itemsValue)
        } else {
            Result.failure(error ?: FeatureUnavailableException("Feature has no available source"))
        }
    }
}
