package unnamed

/**
 * Match check for a recorded URL and source version.
 * A null or empty expected value matches anything.
 *
 * @param expectedUrl optional expected URL to match
 */
object MatchChecker {
    fun matches(
        recordedUrl: String,
        recordedSourceVersion: String,
        expectedUrl: String?,
        expectedSourceVersion: String?
    ): Boolean {
        // Both checks must pass, and a non-empty expected value must equal the recorded value
        // exactly.
        if (!expectedUrl.isNullOrEmpty() && recordedUrl != expectedUrl) return false
        return expectedSourceVersion.isNullOrEmpty() || recordedSourceVersion == expectedSourceVersion
    }
}
