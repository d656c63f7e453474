/*
 * Declares a ChatItem subclass that adds no state or overrides.
 */
package unnamed

import com.galnetra.work.aichat.model.ChatItem

class PlaceholderChatItem : ChatItem()
