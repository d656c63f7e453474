/*
 * Turns keyboard insets into a visibility flag and a bottom inset from one of two sources: direct
 * keyboard visibility reports, or a fallback based on obscured window height. Once a direct report
 * shows the keyboard visible, the fallback returns null from then on; before that, the direct path
 * returns null.
 */
package com.galnetra.work.aichat

class ImeInsetTracker {
    private var imeSeen = false

    data class State(
        val visible: Boolean,
        val bottomInset: Int,
    )

    fun onImeVisibility(
        imeVisible: Boolean,
        imeBottom: Int,
        navigationBottom: Int,
    ): State? {
        if (imeVisible) imeSeen = true
        if (!imeSeen) return null
        val bottomInset = if (imeVisible) {
            maxOf(imeBottom, navigationBottom)
        } else {
            navigationBottom
        }
        return State(
            visible = imeVisible,
            bottomInset = bottomInset,
        )
    }

    fun onObscuredHeight(
        obscuredHeight: Int,
        visibleThreshold: Int,
        navigationBottom: Int,
    ): State? {
        if (imeSeen) return null
        // Example: obscured height 300 with threshold 150 and navigation 48 gives visible with
        // inset 300, while 100 gives hidden with inset 48.
        val visible = obscuredHeight > visibleThreshold
        val bottomInset = if (visible) {
            maxOf(obscuredHeight, navigationBottom)
        } else {
            navigationBottom
        }
        return State(
            visible = visible,
            bottomInset = bottomInset,
        )
    }
}
