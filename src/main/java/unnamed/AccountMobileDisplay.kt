/*
 * Immutable display state for an account mobile entry: visibility, text and bindability.
 */
package unnamed

data class AccountMobileDisplay(val isVisible: Boolean, val text: String, val canBind: Boolean)
