package unnamed

/**
 * Computes the hash code of a (possibly null) object value.
 *
 * Returns zero if the receiver is `null`, or else the object's `hashCode()` value.
 *
 * @return The hash code.
 */
inline fun <T : Any> T?.hashOrZero(): Int {
    // Null and a value hashing to zero give the same result.
    return if (this != null) {
        hashCode()
    } else {
        0
    }
}
