/*
 * Compares account ids after trimming both sides; a blank expected id never matches.
 */
package unnamed

object AccountIdMatcher {
    fun matchesAccountId(expectedAccountId: String, currentAccountId: String?): Boolean {
        val expected = expectedAccountId.trim()
        if (expected.isEmpty()) {
            return false
        }
        return currentAccountId?.trim() == expected
    }
}
