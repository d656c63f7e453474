/*
 * Defines how callers start a link and suspend until it is ready, getting back a link context.
 */
package com.galnetra.work.link

import unnamed.LinkContext

interface LinkConnector {
    fun connect(reason: LinkReason)

    suspend fun ensureCommandReady(reason: LinkReason): Result<LinkContext>

    suspend fun ensureWsReady(reason: LinkReason): Result<LinkContext>
}
