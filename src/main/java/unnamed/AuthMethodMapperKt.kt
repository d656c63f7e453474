/*
 * Converts AuthMethodInfo to AuthMethod by passing id, loginHint, challengeType and
 * challengeTarget in that order, either one at a time or across a list.
 */
package unnamed

import com.microsoft.identity.nativeauth.AuthMethod

fun AuthMethodInfo.toAuthMethod(): AuthMethod = AuthMethod(
    id(), loginHint(), challengeType(), challengeTarget()
)

fun List<AuthMethodInfo>.toAuthMethods(): List<AuthMethod> = this.map { it.toAuthMethod() }
