package unnamed

/** The app space session the runtime works in. */
class SpaceSession
