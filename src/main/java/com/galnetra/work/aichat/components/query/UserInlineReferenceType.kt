/*
 * Enumerates two inline reference kinds, CONTENT and SESSION, with no payload.
 */
package com.galnetra.work.aichat.components.query

enum class UserInlineReferenceType {
    CONTENT,
    SESSION
}
