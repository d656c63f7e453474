/*
 * Forwards each invocation to the fragment's mobile bind requirement handling.
 */
package com.galnetra.work.home

internal class MobileBindRequirementHandler(
    private val fragment: AccioWorkFragment
) {

    suspend operator fun invoke() {
        fragment.handleMobileBindRequired()
    }
}
