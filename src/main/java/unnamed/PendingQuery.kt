package unnamed

import android.text.TextUtils

/**
 * Holds a pending query and reports (Y/N) whether a later query matches it.
 */
object PendingQuery {
    /**
     * The flag and the value are two separate volatile writes; they are read and written together
     * under the object's lock.
     */
    @Volatile
    private var pendingQuery: String? = null

    @Volatile
    private var hasPendingQuery = false

    /**
     * @return "Y" if a non-empty pending query is set and equals [currentQuery]; "N" otherwise.
     * A non-empty pending query is cleared by this call.
     */
    @JvmStatic
    @Synchronized
    fun matchAndClear(currentQuery: String?): String {
        // An empty or null pending query leaves the state as it is and yields "N". A non-empty one
        // is consumed whether it matches or not.
        if (hasPendingQuery && !TextUtils.isEmpty(pendingQuery)) {
            val isMatching = pendingQuery == currentQuery
            clearPendingQuery()
            if (isMatching) {
                return "Y"
            }
        }
        return "N"
    }

    /** Stores the query for later matching. */
    @JvmStatic
    @Synchronized
    fun setPendingQuery(query: String?) {
        this.pendingQuery = query
        this.hasPendingQuery = true
    }

    /** Clears the stored pending query and resets the matching flag. */
    @JvmStatic
    @Synchronized
    fun clearPendingQuery() {
        this.pendingQuery = null
        this.hasPendingQuery = false
    }
}
