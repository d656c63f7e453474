/*
 * Lists paragraph kinds: none, heading levels one to six, list, quote, divider.
 */
package com.galnetra.android.markdown.core

enum class MarkdownParagraphType {
    NONE,
    H1, H2, H3, H4, H5, H6,
    LIST,
    QUOTE,
    DIVIDER
}
