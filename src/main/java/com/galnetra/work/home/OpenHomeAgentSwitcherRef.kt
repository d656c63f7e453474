/*
 * Invokes openHomeAgentSwitcher on the fragment through an internal extension.
 */
package com.galnetra.work.home

internal fun AccioWorkFragment.openHomeAgentSwitcherRef() {
    openHomeAgentSwitcher()
}
