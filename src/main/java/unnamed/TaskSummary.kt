package unnamed

/**
 * Immutable task counts by status, with data-class equality and copy.
 */
data class TaskSummary(
  val total: Int,
  val pending: Int,
  val inProgress: Int,
  val completed: Int
)
