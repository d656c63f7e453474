/*
 * Tracks the latest request, with an increasing generation and a pending flag, so that repeat
 * starts and late finishes can be told apart.
 */
package unnamed

internal class RequestGuard {
    data class Scope(
        val language: String,
        val componentName: String,
        val accountId: String?,
    )

    data class Request(
        val scope: Scope,
        val generation: Long,
    )

    private var currentRequest: Request? = null
    private var pending: Boolean = false
    private var initialized: Boolean = false

    fun beginRequest(scope: Scope, force: Boolean = false): Request? {
        val activeRequest = currentRequest
        // A call for the same scope returns null unless it is forced while nothing is pending. For
        // example, if generation 3 has finished, a forced call yields generation 4.
        if (activeRequest?.scope == scope && (!force || pending)) {
            return null
        }
        val request = Request(
            scope = scope,
            generation = (activeRequest?.generation ?: 0L) + 1L
        )
        currentRequest = request
        pending = true
        return request
    }

    fun finishRequest(request: Request): Boolean {
        // Only the latest request clears pending; older generations get false.
        if (currentRequest != request) {
            return false
        }
        pending = false
        return true
    }

    fun markInitialized(): Boolean {
        return initialized.also { initialized = true }
    }
}
