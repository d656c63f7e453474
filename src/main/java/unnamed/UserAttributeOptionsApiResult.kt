/*
 * A Gson-mapped result holding one optional regex. toString returns the unsanitized text with the
 * regex, and equality and hashing depend only on regex.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import com.microsoft.identity.common.java.nativeauth.util.ILoggable

data class UserAttributeOptionsApiResult(@SerializedName("regex") val regex: String?) : ILoggable {
    override fun containsPii(): Boolean {
        return super.containsPii()
    }

    override fun toUnsanitizedString(): String {
        return "UserAttributeOptionsApiResult(regex=$regex)"
    }

    override fun toString(): String {
        return toUnsanitizedString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Null or a different runtime class compares unequal.
        if (javaClass != other?.javaClass) return false

        other as UserAttributeOptionsApiResult

        if (regex != other.regex) return false

        return true
    }

    override fun hashCode(): Int {
        // A null regex hashes to 0, matching equals, where two null regexes are equal.
        return regex?.hashCode() ?: 0
    }
}
