package unnamed

/** One entry of the runtime's model catalog: the callers read it with ModelVO's members. */
typealias CatalogItem = ModelVO
