package unnamed

/** The item type the chat adapter lists and its holders bind: the chat item base. */
typealias BaseItemModel = ChatItemBase

/** The item type rounds, streaming updates and the normalizer pass around: the chat item base. */
typealias ChatListItem = ChatItemBase
