/*
 * Exception carrying an error code; its message falls back to that code when displayMessage is
 * null.
 */
package com.galnetra.work.runtime

class FieldCompletionFailedException(
    val errorCode: String,
    val displayMessage: String?,
) : IllegalStateException(displayMessage ?: "VPS field completion failed: $errorCode")
