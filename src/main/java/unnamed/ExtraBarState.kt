package unnamed

/**
 * What the composer's extra bar shows: whether it is visible at all, and the item of each of its
 * three slots (environment, project, permission mode), null for an empty slot.
 */
data class ExtraBarState(
    val visible: Boolean,
    val environmentItem: ExtraItem?,
    val projectItem: ExtraItem?,
    val permissionItem: ExtraItem?,
)
