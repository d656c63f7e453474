package com.alibaba.android.intl.imbase.chat.event;

/**
 * The user actions in a chat that are checked before a message goes out.
 */
public enum IMActionScene {
    SEND_TEXT,
    CLICK_PLUS
}
