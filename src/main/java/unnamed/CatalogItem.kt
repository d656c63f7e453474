package unnamed

/** One entry of the runtime's conversation catalog. */
class CatalogItem
