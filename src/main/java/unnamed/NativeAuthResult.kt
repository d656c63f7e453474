/*
 * Base result type with a mutable correlation id and a status code whose backing field is marked
 * transient.
 */
package unnamed

import com.microsoft.identity.common.java.nativeauth.util.ILoggable
import kotlin.jvm.Transient

abstract class NativeAuthResult(
    @Transient
    open val statusCode: Int,
    var correlationId: String,
) : ILoggable
