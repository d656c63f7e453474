package unnamed

import com.galnetra.work.aichat.model.ChatItem

/** A streaming placeholder the list keeps in place but shows nothing for; compactors drop it. */
class HiddenItem : ChatItem()
