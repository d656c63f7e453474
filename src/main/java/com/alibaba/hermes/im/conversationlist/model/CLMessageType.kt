package com.alibaba.hermes.im.conversationlist.model

/**
 * Restored by name through valueOf, so renaming a constant breaks existing JSON.
 */
enum class CLMessageType {

    RECALL,// 撤回
    TEXT,// 文本消息
    IMAGE,// 图片消息
    VOICE,// 语音消息
    VIDEO,// 视频消息
    CARD,// 卡片消息
    SYSTEM,// 系统消息

}
