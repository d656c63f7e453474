package unnamed

/** A space switch waiting to be applied. */
class PendingSpaceSwitch
