package unnamed

/** The config the home task cards sheet is built from: the home task promotion config. */
internal typealias HomeTaskCardsConfig = ChatConfig
