/*
 * Holds a cached authorization flag plus the last query and last authorization timestamps, read
 * through getters.
 */
package unnamed

data class AlibabaAuthCachedStatus(
    val authorized: Boolean,
    val lastQueryAt: Long,
    val lastAuthorizedAt: Long,
) {

    fun isAuthorized(): Boolean = authorized

    fun getAuthorizedTimestamp(): Long = lastAuthorizedAt

    fun getQueryTimestamp(): Long = lastQueryAt
}
