/*
 * Captures the views, spacing and shared keyboard padding reference that the bottom layout needs,
 * and hands them to the fragment on each invocation. The padding is held by reference, so every
 * call sees its latest value.
 */
package com.galnetra.work.home

import android.view.View
import com.galnetra.work.widget.ComposeBar
import kotlin.jvm.internal.Ref

internal class ApplyInsetsBottomLayoutAction(
    private val composer: ComposeBar,
    private val fragment: AccioWorkFragment,
    private val screenBottomSpacing: Int,
    private val keyboardBottomPadding: Ref.ObjectRef<Int?>,
    private val view: View,
    private val assistantHero: View,
) : () -> Unit {
    override fun invoke() {
        fragment.updateBottomLayout(
            composer,
            screenBottomSpacing,
            keyboardBottomPadding,
            view,
            assistantHero,
        )
    }
}
