package unnamed

/**
 * The base of every item a chat list shows: rounds hold lists of it, the playback controller
 * rebuilds them, and [com.galnetra.work.aichat.model.ChatItem] extends it with the item context
 * and the render keys.
 */
abstract class ChatItemBase

/** The item type the list's view holders and item views bind: the same chat item base. */
typealias ChatItem2 = ChatItemBase
