/*
 * Holds a suspending lambda that runs on a SuspendScope receiver, takes T and returns R.
 */
package unnamed

import kotlin.ExperimentalStdlibApi
import kotlin.SinceKotlin
import kotlin.WasExperimental

@SinceKotlin("1.7")
@WasExperimental(ExperimentalStdlibApi::class)
class SuspendBlock<T, R>(val block: suspend SuspendScope<T, R>.(argument: T) -> R)
