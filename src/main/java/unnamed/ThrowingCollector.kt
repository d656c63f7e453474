package unnamed

import kotlin.jvm.JvmField

import kotlinx.coroutines.flow.FlowCollector

/**
 * Represents a [FlowCollector] that throws a particular [cause] when it collects the value
 * from the upstream flow.
 */
class ThrowingCollector(
    @JvmField val cause: Throwable
) : FlowCollector<Any?> {

    /**
     * Every value makes this throw the same cause instance.
     */
    override suspend fun emit(value: Any?) {
        throw this.cause
    }
}
