package unnamed

import java.util.concurrent.CancellationException

/** 创建以 [cause] 为原因的 [CancellationException]。 */
@SinceKotlin("1.4")
internal fun newCancellationException(message: String?, cause: Throwable?): CancellationException =
    CancellationException(message).also { it.initCause(cause) }

/** 以 [cause] 的描述作为消息创建 [CancellationException]。 */
@SinceKotlin("1.4")
internal fun newCancellationException(cause: Throwable?): CancellationException =
    CancellationException(cause?.toString()).also { it.initCause(cause) }
