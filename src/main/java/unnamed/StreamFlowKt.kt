/*
 * Wraps a Java Stream as a Kotlin Flow by handing it to StreamFlow.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.stream.StreamFlow
import java.util.stream.Stream

fun <T> Stream<T>.asFlow(): Flow<T> = StreamFlow(this)
