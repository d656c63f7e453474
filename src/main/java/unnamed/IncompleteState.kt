/*
 * Wraps an Incomplete state in a single public field.
 */
package unnamed

import kotlin.jvm.JvmField

import kotlinx.coroutines.Incomplete

public class IncompleteState(
    @JvmField public val state: Incomplete
)
