/*
 * Reports zero loaded messages to the callback, when one is given.
 */
package com.galnetra.work.sdk.aichat.store

internal fun notifyEmptyLoad(onComplete: ((Int) -> Unit)?) {
    onComplete?.invoke(0)
}
