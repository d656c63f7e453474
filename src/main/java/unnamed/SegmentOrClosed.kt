/*
 * Holds either a segment or the closed marker, compared by identity; reading `segment` on the
 * marker throws.
 */
package unnamed

@JvmInline
internal value class SegmentOrClosed<S : RefCountedSegment<S>>(val value: Any?) {
    val isClosed get() = value === closedMarker
    val segment: S get() = if (value === closedMarker) {
        error("Does not contain segment")
    } else {
        value as S
    }
}
