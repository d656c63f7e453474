/*
 * Immutable authorization-check state; rejected means a check finished without granting
 * authorization.
 */
package unnamed

data class AlibabaAuthUiState(
    val authorized: Boolean = false,
    val checked: Boolean = false,
    val loading: Boolean = false,
    val errorMessage: String? = null
) {
    val isRejected: Boolean get() = checked && !authorized
}
