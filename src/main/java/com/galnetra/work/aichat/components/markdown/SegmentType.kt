package com.galnetra.work.aichat.components.markdown

/** The kinds of block a markdown answer is cut into before each becomes a chat item. */
enum class SegmentType {
    TEXT,
    TABLE,
    IMAGE,
    MERMAID,
    GITHUB_ALERT,
    CODE_BLOCK,
    TOOL_LINE,
    PRODUCT_PREVIEW,
    MATH_BLOCK,
    FOLLOW_UP,
    SLOT,
    WIDGET,
}
