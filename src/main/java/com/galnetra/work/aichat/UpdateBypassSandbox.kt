/*
 * Sets the sandbox-bypass flag through the runtime and passes the described error text to onError
 * on failure; success calls nothing.
 */
package com.galnetra.work.aichat

import com.galnetra.work.runtime.AccioWorkRuntime

internal suspend fun AIChatViewModel.updateBypassSandbox(value: Boolean, onError: (String) -> Unit) {
    AccioWorkRuntime.instance.setBypassSandbox(value).onFailure { err ->
        onError(AccioWorkRuntime.instance.describeError(err))
    }
}
