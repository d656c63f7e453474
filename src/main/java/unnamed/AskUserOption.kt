/*
 * Holds one choice's label and an optional description, which defaults to empty.
 */
package unnamed

data class AskUserOption(
    val label: String,
    val description: String = ""
)
