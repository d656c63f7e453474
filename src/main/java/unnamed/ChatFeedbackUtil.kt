/*
 * Stores each message's user feedback as a map inside its metadata and mirrors the value into
 * userFeedback. Messages are grouped into runs that start at a USER message. A group counts when
 * any member holds valid feedback, meaning a known value and a revision above zero.
 * mergeMessageLists copies newer cached feedback onto matching assistant replies, then restores
 * cached feedback groups that no longer match any current reply. findRequestId walks from a reply
 * back to its user message.
 */
package unnamed

import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Role
import com.galnetra.work.sdk.aichat.model.UserFeedback

object ChatFeedbackUtil {
    internal const val LOCAL_USER_FEEDBACK_KEY = "localUserFeedback"

    /**
     * The whole value map replaces any earlier entry under LOCAL_USER_FEEDBACK_KEY, and other
     * metadata keys are kept; only "like" and "dislike" set userFeedback, while "none", any other
     * value or no "value" set it to null.
     */
    fun applyFeedback(message: ChatMessage, value: Map<String, @JvmWildcard Any?>): ChatMessage {
        val feedback = when (value["value"]) {
            "like" -> UserFeedback.LIKE
            "dislike" -> UserFeedback.DISLIKE
            else -> null
        }
        return message.copy(
            metadata = (message.metadata ?: mapOf()) + (LOCAL_USER_FEEDBACK_KEY to value),
            userFeedback = feedback
        )
    }

    /**
     * 返回去掉本地用户反馈字段后的元数据
     */
    fun extractFeedbackMap(metadata: Map<String, Any?>?): Map<String, Any?>? {
        return metadata?.minus(LOCAL_USER_FEEDBACK_KEY)
    }
    /**
     * 收集包含有效反馈的消息组中所有消息的ID
     */
    internal fun collectFeedbackGroupIds(messages: List<ChatMessage>): Set<String> {
        val result = mutableSetOf<String>()
        var groupStart = 0

        // The range runs one past the last index so the final group closes at i == size; an empty
        // list gives an empty range and an empty set.
        for (i in 1..messages.size) {
            // Example: roles [USER, ASSISTANT, USER, ASSISTANT] close groups [0,2) at i=2 and
            // [2,4) at i=4; messages before the first USER join the first group.
            val isGroupEnd = i >= messages.size || messages[i].role == Role.USER
            if (!isGroupEnd) continue

            val group = messages.subList(groupStart, i)
            if (group.any { getValidFeedback(it) != null }) {
                result.addAll(group.map { it.id })
            }
            groupStart = i
        }

        return result
    }

    /**
     * 获取消息的有效反馈
     */
    internal fun getValidFeedback(msg: ChatMessage): Map<String, Any?>? {
        val feedback = msg.metadata?.let { meta ->
            meta[LOCAL_USER_FEEDBACK_KEY] as? Map<*, *>
        } ?: return null

        val feedbackValue = feedback["value"]
        if (feedbackValue !in arrayOf("like", "dislike", "none")) return null

        // The entry must be a Map, and revision must be a Number whose Long value is above zero,
        // e.g. 2.9 passes as 2 but 0.5 becomes 0 and fails; the returned copy has String keys.
        return (feedback["revision"] as? Number)?.toLong()
            ?.takeIf { it > 0 }
            ?.let { feedback.mapKeys { entry -> entry.key.toString() } }
    }

    /**
     * 获取反馈修订版本号
     */
    internal fun getFeedbackRevision(msg: ChatMessage): Long {
        // Gives 0 without valid feedback and at least 1 with it, so 0 ranks below any real
        // revision.
        return getValidFeedback(msg)?.get("revision")?.let { value ->
            (value as? Number)?.toLong() ?: 0L
        } ?: 0L
    }

    /**
     * 判断两条消息是否重复
     */
    internal fun isDuplicateUserMessage(first: ChatMessage, second: ChatMessage): Boolean {
        // Equal ids match for any roles; two USER messages also match on a shared non-blank
        // messageId.
        return first.id == second.id ||
                isSameAssistantReply(first, second) ||
                (first.role == Role.USER &&
                        second.role == Role.USER &&
                        !first.messageId.isNullOrBlank() &&
                        first.messageId == second.messageId)
    }

    /**
     * 判断是否为同一助手回复
     */
    internal fun isSameAssistantReply(a: ChatMessage, b: ChatMessage): Boolean {
        // A null or blank messageId never matches, so such replies match only by id.
        return a.conversationId == b.conversationId &&
                a.role == Role.ASSISTANT &&
                b.role == Role.ASSISTANT &&
                (a.id == b.id ||
                        (!a.messageId.isNullOrBlank() &&
                                a.messageId == b.messageId))
    }

    /**
     * 合并反馈到新消息
     */
    internal fun mergeFeedback(
        old: ChatMessage,
        incoming: ChatMessage,
        merged: ChatMessage
    ): ChatMessage {
        // incoming wins only on a strictly higher revision, so on a tie such as 3 and 3 old's
        // feedback is kept; if the chosen message has no valid feedback, merged is returned
        // unchanged.
        val feedbackSource = if (getFeedbackRevision(incoming) > getFeedbackRevision(old)) incoming else old
        return getValidFeedback(feedbackSource)?.let { feedback ->
            applyFeedback(merged, feedback)
        } ?: merged
    }

    /**
     * 为消息列表应用缓存的反馈
     */
    internal fun attachCachedFeedback(
        messages: List<ChatMessage>,
        cached: List<ChatMessage>
    ): List<ChatMessage> {
        // Picks the matching cached reply with the highest revision (the first on ties) and
        // applies it only when that revision beats the message's own; non-assistant messages never
        // match and pass through.
        return messages.map { latest ->
            cached.filter { cachedMessage ->
                isSameAssistantReply(cachedMessage, latest) &&
                        getValidFeedback(cachedMessage) != null
            }.maxByOrNull { getFeedbackRevision(it) }
                ?.let { mergeFeedback(latest, it, latest) }
                ?: latest
        }
    }

    fun mergeMessageLists(
        current: List<ChatMessage>,
        cached: List<ChatMessage>
    ): List<ChatMessage> {
        val updatedMessages = attachCachedFeedback(current, cached)
        val missingMessages = mutableListOf<ChatMessage>()
        var groupStart = 0

        // 查找缺失的消息组
        for (i in 1..cached.size) {
            // 遇到下一条用户消息或列表末尾时处理当前组
            if (i >= cached.size || cached[i].role == Role.USER) {
                val group = cached.subList(groupStart, i)

                // 检查组内是否有有效反馈
                val feedbackMessages = group.filter { getValidFeedback(it) != null }

                if (feedbackMessages.isNotEmpty()) {
                    // 只有当当前消息中没有该反馈时，才添加到缺失列表
                    val groupExists = feedbackMessages.any { groupMsg ->
                        updatedMessages.any { isSameAssistantReply(it, groupMsg) }
                    }

                    // The group is restored whole, with its USER message, only if none of its
                    // feedback messages matches a current reply; feedback on a USER message never
                    // matches, because isSameAssistantReply requires ASSISTANT roles.
                    if (!groupExists) {
                        missingMessages.addAll(group)
                    }
                }

                groupStart = i
            }
        }

        // 如果没有缺失消息，直接返回更新后的消息
        if (missingMessages.isEmpty()) {
            return updatedMessages
        }

        // 过滤掉与缺失消息重复的消息
        val userMessagesToAdd = updatedMessages.filter { msg ->
            missingMessages.none { missingMsg ->
                isDuplicateUserMessage(missingMsg, msg)
            }
        }

        // 计算序列键值
        val maxKey = userMessagesToAdd
            .mapNotNull { it.orderKey }
            .maxOrNull()

        val baseKey = maxKey?.toDouble() ?: 0.0

        // 更新缺失消息的序列键值
        val reindexedMissing = missingMessages.mapIndexed { index, missing ->
            val update = updatedMessages.firstOrNull { isDuplicateUserMessage(it, missing) }
                ?: missing

            // Keys count up to just below baseKey, e.g. maxKey 10 with 3 missing gives 7.0, 8.0,
            // 9.0, and with no key at all -3.0, -2.0, -1.0; a current duplicate replaces the
            // cached copy and was filtered out above, so it appears once.
            update.copy(orderKey = baseKey - missingMessages.size + index)
        }

        return reindexedMissing.plus(userMessagesToAdd)
    }

    /**
     * 根据用户消息查找关联的请求ID
     */
    fun findRequestId(target: ChatMessage, messages: List<ChatMessage>): String? {
        // 通过parentMessageId查找关联用户消息
        val userMessage = target.parentMessageId
            ?.takeIf { !it.isNullOrBlank() }
            ?.let { parentId ->
                messages.firstOrNull { msg ->
                    msg.id == parentId || msg.messageId == parentId
                }?.takeIf { it.role == Role.USER }
            }

        // 直接返回用户消息的请求ID
        userMessage?.requestId
            ?.takeIf { !it.isNullOrBlank() }
            ?.let { return it }

        // 如果parentMessageId无效，尝试查找最近的用户消息
        val targetIndex = messages.indexOfFirst { it.id == target.id }
        // Reached when the parent lookup gives nothing: only the first message whose id or
        // messageId equals parentMessageId is tried, and it must be USER with a non-blank
        // requestId. An index of -1 (target absent) or 0 leaves nothing earlier to search.
        if (targetIndex <= 0) return null

        // 从目标消息向前查找最近的用户消息
        return messages.subList(0, targetIndex)
            .findLast { it.role == Role.USER }
            ?.requestId
            ?.takeIf { !it.isNullOrBlank() }
    }
}
