package unnamed

import com.galnetra.work.home.MobileBindRequirementHandler
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Requests from the work services that the signed-in account bind a mobile number. The home
 * listens while its view lives and answers each request through its handler.
 */
internal object MobileBindRequirement {
    private val requests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Runs [handler] for each request until the calling coroutine is cancelled. */
    suspend fun check(handler: MobileBindRequirementHandler) {
        requests.collect { handler() }
    }
}
