/*
 * Wraps an AIChatActivity as a no-argument function that runs its animateThoughtProcessFold.
 */
package com.galnetra.work.aichat

private class AnimateThoughtProcessFoldFunction(
    private val receiver: AIChatActivity,
) : () -> Unit {

    override fun invoke() {
        receiver.animateThoughtProcessFold()
    }
}
