package unnamed

/**
 * The names [SpaceStatusTracker] reads of [AppSpaceState]: the signed-in account, a chosen space,
 * a PC-restored space the VPS still has to follow, and a first space that may still be adopted
 * from the connection instead of asked for.
 */
val AppSpaceState.account: String? get() = accountId
val AppSpaceState.isRuntimeSelected: Boolean get() = isSelected
val AppSpaceState.isPcRestored: Boolean get() = isSynchronizing
val AppSpaceState.isInitPending: Boolean get() = canAdopt
