/*
 * Top-level hash table support: capacity and hash constants, a rehash sentinel, a wrap helper
 * sharing boxes for null and true, and unsupported, which always throws.
 */
package unnamed

const val INITIAL_CAPACITY: Int = 16
const val GOLDEN_RATIO_HASH: Int = -0x61C88647

private val REHASH_MARKER: Sentinel = Sentinel("REHASH")

private val NULL_KEY: ValueRef = ValueRef(null)

private val TRUE_KEY: ValueRef = ValueRef(true)

// Boxes a value, reusing shared boxes for null and true.
private fun Any?.wrap(): ValueRef {
    return when {
        this == null -> NULL_KEY
        this == true -> TRUE_KEY
        else -> ValueRef(this)
    }
}

private fun unsupported(): Nothing {
    throw UnsupportedOperationException("not implemented")
}
