/*
 * Declares an inline-only contract entry point whose builder lambda is never run, so it only marks
 * code for the compiler.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.SinceKotlin
import kotlin.contracts.ContractBuilder
import kotlin.contracts.ExperimentalContracts
import kotlin.internal.ContractsDsl
import kotlin.internal.InlineOnly

@ExperimentalContracts
@SinceKotlin(version = "1.3")
@ContractsDsl
@InlineOnly
public inline fun contract(builder: ContractBuilder.() -> Unit) {
    // The builder is never invoked at runtime.
}
