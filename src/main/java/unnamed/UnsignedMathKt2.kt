package unnamed

/**
 * Each function forwards both arguments unchanged to the matching minOf or maxOf helper.
 */
@SinceKotlin("1.5")
fun minUInt(first: kotlin.UInt, second: kotlin.UInt): kotlin.UInt = minOf(first, second)

@SinceKotlin("1.5")
fun minULong(first: kotlin.ULong, second: kotlin.ULong): kotlin.ULong = minOf(first, second)

@SinceKotlin("1.5")
fun maxUInt(first: kotlin.UInt, second: kotlin.UInt): kotlin.UInt = maxOf(first, second)

@SinceKotlin("1.5")
fun maxULong(first: ULong, second: kotlin.ULong): kotlin.ULong = maxOf(first, second)
