/*
 * Kinds of scroll reaction a chat list can be told to perform.
 */
package com.galnetra.work.aichat

enum class ChatScrollAction {
    NONE,
    IGNORE_UPDATE,
    SCROLL_TO_BOTTOM,
    SCROLL_TO_ROUND_TOP,
    PRESERVE_VIEWPORT,
}
