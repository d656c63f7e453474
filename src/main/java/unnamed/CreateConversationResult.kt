package unnamed

import com.alibaba.fastjson.JSONObject
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse

/** A conversation the remote side created: its id, the conversation object it returned, and the whole response. */
data class CreateConversationResult(
    val conversationId: String,
    val rawConversation: JSONObject,
    val response: RemoteCommandResponse,
)
