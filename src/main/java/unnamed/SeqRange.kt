package unnamed

/** An inclusive range of message seqs, as sent in pull requests as [first, last]. */
data class SeqRange(val first: Int, val last: Int)
