/*
 * Decides from the draft text and attachment states whether the send button is shown and whether
 * it is enabled.
 */
package com.galnetra.work.widget

/** 发送按钮的状态策略：有文字或有附件时显示；有文字或有成功附件、且没有未成功附件时才可发送。 */
    internal object ComposeSendPolicy {
        internal data class SendState(val showSendButton: Boolean, val sendEnabled: Boolean)

        fun computeState(text: String, attachments: List<ComposeAttachmentItem>): SendState {
            val trimmed = text.trim()
            val hasText = trimmed.isNotEmpty()
            val hasAttachments = attachments.isNotEmpty()
            val hasSuccessful = attachments.any { it.state == ComposeAttachmentItem.State.SUCCESS }
            /**
             * Whitespace-only text counts as no text. With no attachments this is false, so text
             * alone enables sending; "hi" plus one non-SUCCESS attachment gives a visible but
             * disabled button.
             */
            val hasNotSuccessful = attachments.any { it.state != ComposeAttachmentItem.State.SUCCESS }
            return SendState(
                // 空草稿不显示动作按钮。
                showSendButton = hasText || hasAttachments,
                // 纯文字可发送；有附件时要求全部成功。
                sendEnabled = (hasText || hasSuccessful) && !hasNotSuccessful,
            )
        }
    }
