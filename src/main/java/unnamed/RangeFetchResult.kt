package unnamed

import kotlin.ranges.IntRange

/** One page of a seq range fetch: the units found, whether it stopped early and where to go on, the seqs the server no longer has. */
data class RangeFetchResult(
    val units: List<RangeUnit>,
    val truncated: Boolean,
    val nextFrom: Int?,
    val missing: List<IntRange>,
    val reason: String?,
)

/** One fetched frame of a request: its seq, frame kind, JSON body and whether it is the request's final frame. */
data class RangeUnit(
    val seq: Int,
    val kind: String,
    val body: String,
    val msgFinal: Boolean,
)
