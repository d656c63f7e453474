/*
 * Labels why a connect or readiness request was made; each connector method takes one as its
 * argument.
 */
package com.galnetra.work.link

enum class LinkReason {
    HOME_INIT,
    APP_FOREGROUND,
    USER_SELECT,
    ASK,
    USER_RETRY,
    HISTORY,
    AGENT_LIST,
    CONVERSATION_LIST,
    TOOL_RESPONSE,
    FILE_PREVIEW,
    AGENT_INSTALL,
    PAGE_OPEN,
    UNKNOWN,
}
