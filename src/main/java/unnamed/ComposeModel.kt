package unnamed

/** A model the compose bar offers: an entry of the runtime's model catalog. */
typealias ComposeModel = ModelVO
