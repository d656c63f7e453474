package unnamed

/** The models offered on the chat screen. */
class ModelCatalog
