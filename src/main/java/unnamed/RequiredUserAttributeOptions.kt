/*
 * Holds an optional regex; toString returns the unsanitized form, so the regex text appears
 * wherever it is printed.
 */
package unnamed

import com.microsoft.identity.common.java.nativeauth.util.ILoggable

internal data class RequiredUserAttributeOptions(
    val regex: String?
) : ILoggable {
    override fun toUnsanitizedString(): String {
        return "RequiredUserAttributeOptions(regex=$regex)"
    }

    override fun toString(): String {
        return toUnsanitizedString()
    }
}
