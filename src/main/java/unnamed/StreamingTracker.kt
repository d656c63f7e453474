package unnamed

/** The chat view model tracks streaming across conversation id changes with the same resolver. */
typealias StreamingTracker = StreamingStateResolver
