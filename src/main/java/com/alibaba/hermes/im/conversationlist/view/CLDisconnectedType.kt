/*
 * Selects the banner text and click action of CLDisconnectedView.
 */
package com.alibaba.hermes.im.conversationlist.view

/**
 * disconnected type
 */
enum class CLDisconnectedType {
    IM, NETWORK
}
