/*
 * Abstract base for chat items that adds a replaceable item context, two render keys and optional
 * card details.
 */
package com.galnetra.work.aichat.model

import unnamed.ChatItemBase

abstract class ChatItem : ChatItemBase() {
    open var itemContext: ItemContext = ItemContext()
    var renderKey: String? = null
    var renderSourceKey: String? = null
    open val exposureContentKey: String
        get() = ""
    open val cardType: String? = null
    open val cardSource: String? = null
}
