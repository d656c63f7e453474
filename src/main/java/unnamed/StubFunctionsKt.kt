/*
 * Declares fifteen top-level functions that take no arguments and have empty bodies. noopFirst and
 * noopFifth are marked SinceKotlin 1.3, and the rest are marked 1.1.
 */
package unnamed

import kotlin.SinceKotlin

// ----- 以下为桩函数实现 -----
@SinceKotlin("1.3")
fun noopFirst() {}

@SinceKotlin("1.1")
fun noopSecond() {}

@SinceKotlin("1.1")
fun noopThird() {}

@SinceKotlin("1.1")
fun noopFourth() {}

@SinceKotlin("1.3")
fun noopFifth() {}

@SinceKotlin("1.1")
fun noopSixth() {}

@SinceKotlin("1.1")
fun noopSeventh() {}

@SinceKotlin("1.1")
fun noopEighth() {}

@SinceKotlin("1.1")
fun noopNinth() {}

@SinceKotlin("1.1")
fun noopTenth() {}

@SinceKotlin("1.1")
fun noopEleventh() {}

@SinceKotlin("1.1")
fun noopTwelfth() {}

@SinceKotlin("1.1")
fun noopThirteenth() {}

@SinceKotlin("1.1")
fun noopFourteenth() {}

@SinceKotlin("1.1")
fun noopFifteenth() {}
