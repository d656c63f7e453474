/*
 * Mutable record of one conversation, with empty-string, zero and false defaults for its non-null
 * fields.
 */
package com.galnetra.work.runtime.vo

import androidx.annotation.Keep

@Keep
class ConversationVO {
    var id: String = ""
    var name: String = ""
    var agentId: String = ""
    var updatedAt: Long = 0L
    var sessionModel: String = ""
    var sessionModelDisplayName: String = ""
    var path: String = ""
    var from: String = ""
    var messageCount: Int = 0
    var hidden: Boolean = false
    var conversationOptionDisplayName: String? = null
    var conversationOptionId: String? = null

    /**
     * Marks the backing field as JVM transient, so serializers that skip transient fields leave
     * pinned out.
     */
    @Transient
    var pinned: Boolean = false
}
