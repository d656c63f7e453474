/*
 * Holds the type, account id and storage key of a catalog-change notification.
 */
package unnamed

data class AgentCatalogChangedPayload(
    val type: String,
    val accountId: String,
    val storageKey: String,
)
