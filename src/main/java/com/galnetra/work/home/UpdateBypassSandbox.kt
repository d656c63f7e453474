/*
 * Sets the runtime sandbox-bypass flag and passes any failure to onError as the runtime's
 * description; success invokes nothing.
 */
package com.galnetra.work.home

import com.galnetra.work.runtime.AccioWorkRuntime

internal suspend fun AccioWorkFragmentViewModel.updateBypassSandbox(
    value: Boolean,
    onError: (String) -> Unit,
) {
    AccioWorkRuntime.setBypassSandbox(value)
        .onFailure { error -> onError(AccioWorkRuntime.describeError(error)) }
}
