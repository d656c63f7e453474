/*
 * Supplies a context element under the CoroutineExceptionHandler key, so uncaught failures of
 * coroutines launched with it end here instead of reaching the default handler.
 */
package com.galnetra.work.sidebar

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/** Exception handler that ignores every uncaught exception. */
class SidebarExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
    }
}
