package unnamed

import kotlin.coroutines.CoroutineContext

/**
 * A coroutine context element that serves as its own key.
 */
object SelfKeyedContextElement :
    CoroutineContext.Element,
    CoroutineContext.Key<SelfKeyedContextElement> {

    /**
     * Being its own key, this object also serves as its lookup key.
     */
    override val key: CoroutineContext.Key<*>
        get() = this
}
