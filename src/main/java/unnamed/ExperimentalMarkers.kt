/*
 * Declares an empty function marked as available since Kotlin 1.6.
 */
package unnamed

@SinceKotlin(version = "1.6")
fun markExperimental() {}
