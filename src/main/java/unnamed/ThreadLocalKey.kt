package unnamed

import kotlin.PublishedApi
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

//实例保存ThreadLocal
@PublishedApi
internal data class ThreadLocalKey(
    private val threadLocal: ThreadLocal<*>,
) : CoroutineContext.Key<ThreadContextElement<*>>
