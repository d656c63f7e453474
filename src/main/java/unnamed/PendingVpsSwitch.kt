package unnamed

/** A space switch waiting for the VPS link. */
class PendingVpsSwitch
