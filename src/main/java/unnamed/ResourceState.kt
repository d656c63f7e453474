/*
 * Holds one resource value with its source, update time, loading flag, error and generation.
 */
package unnamed

import com.galnetra.work.feature.FeatureSource

class ResourceState<T>(
    val value: T?,
    val source: FeatureSource?,
    val updatedAt: Long,
    val loading: Boolean,
    val error: Throwable?,
    val generation: Long,
)
