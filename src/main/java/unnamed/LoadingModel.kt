package unnamed

import com.galnetra.work.aichat.model.ChatItem

/** The bouncing-dots row shown while the agent's answer has not started. */
class LoadingModel : ChatItem()
