/*
 * Wraps each Kotlin primitive in its Java boxed type. Boolean and Byte go through valueOf, which
 * hands back shared cached instances. The other six call constructors, so every call makes a new
 * object, and == identity checks between two boxes of equal value are false.
 */
package unnamed

@PublishedApi
@SinceKotlin("1.3")
internal fun boxBoolean(primitive: Boolean): java.lang.Boolean =
    java.lang.Boolean.valueOf(primitive) as java.lang.Boolean

@PublishedApi
@SinceKotlin("1.3")
internal fun boxByte(primitive: Byte): java.lang.Byte =
    java.lang.Byte.valueOf(primitive) as java.lang.Byte

@PublishedApi
@SinceKotlin("1.3")
internal fun boxShort(primitive: Short): java.lang.Short = java.lang.Short(primitive)

@PublishedApi
@SinceKotlin("1.3")
internal fun boxChar(primitive: Char): java.lang.Character = java.lang.Character(primitive)

@PublishedApi
@SinceKotlin("1.3")
internal fun boxInt(primitive: Int): java.lang.Integer = java.lang.Integer(primitive)

@PublishedApi
@SinceKotlin("1.3")
internal fun boxLong(primitive: Long): java.lang.Long = java.lang.Long(primitive)

@PublishedApi
@SinceKotlin("1.3")
internal fun boxFloat(primitive: Float): java.lang.Float = java.lang.Float(primitive)

@PublishedApi
@SinceKotlin("1.3")
internal fun boxDouble(primitive: Double): java.lang.Double = java.lang.Double(primitive)
