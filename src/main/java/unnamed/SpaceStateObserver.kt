package unnamed

/** Observer of the app space state. */
class SpaceStateObserver
