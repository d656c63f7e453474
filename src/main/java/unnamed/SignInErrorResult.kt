/*
 * Holds a failed sign-in's error, message, correlation ID, numeric codes and optional exception,
 * and hands them to BaseAuthResult behind a leading null. The overrides a, b, c, d and f return
 * those fields, g replaces the exception, and the status checks delegate to SignInResult.c.
 */
package unnamed

import com.microsoft.identity.nativeauth.statemachine.results.SignInResult

/**
 * BaseAuthResult gets exception before errorCodes, unlike this constructor's order.
 */
open class SignInErrorResult(
    val error: String? = null,
    val errorMessage: String?,
    val correlationId: String,
    val errorCodes: List<Int>? = null,
    var exception: Exception? = null,
) : BaseAuthResult(
    null,
    error,
    errorMessage,
    correlationId,
    exception,
    errorCodes
), SignInResult {

    override fun a(): String {
        return correlationId
    }

    override fun b(): String? {
        return error
    }

    override fun c(): List<Int>? {
        return errorCodes
    }

    override fun d(): String? {
        return errorMessage
    }

    override fun f(): Exception? {
        return exception
    }

    override fun g(exception: Exception?) {
        this.exception = exception
    }

    override fun isComplete(): Boolean {
        return SignInResult.c.a(this)
    }

    override fun isError(): Boolean {
        return SignInResult.c.b(this)
    }

    override fun isSuccess(): Boolean {
        return SignInResult.c.c(this)
    }
}
