/*
 * A marker object: valueOrNull maps this exact instance to null and casts any other value
 * unchecked.
 */
package unnamed

import kotlin.jvm.JvmField

class Sentinel(@JvmField val symbol: String) {
  @Suppress("UNCHECKED_CAST")
  inline fun <T : Any> valueOrNull(value: Any?): T? =
      if (value === this) null else value as T

  override fun toString(): String = "<$symbol>"
}
