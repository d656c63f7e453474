/*
 * Forwards a private suspending call to the shared runtime instance's resume method.
 */
package com.galnetra.work.runtime

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

private suspend fun resumePendingVpsSwitch() {
    AccioWorkRuntime.instance.resumePendingVpsSwitch()
}
