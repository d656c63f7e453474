package unnamed

/** A run of missing message seqs of one request, inclusive. */
data class SeqGap(val first: Int, val last: Int)
