/*
 * Carries the identifiers and source page for one chat request. dataSource and productId default
 * to empty, and toString lists all five fields in declaration order.
 */
package unnamed

data class WorkSourcingChatIntent(
  val companyId: String,
  val supplierAliId: String,
  val fromPage: String,
  val dataSource: String = "",
  val productId: String = "",
) {
  override fun toString(): String =
    "AccioWorkSourcingChatIntent(companyId=" + companyId + ", supplierAliId=" + supplierAliId +
      ", fromPage=" + fromPage + ", dataSource=" + dataSource + ", productId=" + productId + ")"
}
