/*
 * IOException carrying an error code, plus the server's optional response code and message.
 */
package com.galnetra.work.mobilebind

import java.io.IOException

internal class MobileBindException(
    val code: String?,
    override val message: String,
    val responseCode: String? = null,
    val responseMessage: String? = null,
) : IOException(message)
