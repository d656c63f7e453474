/*
 * Shows a popup container by adding it full-screen to the Activity's content and hooks the
 * window's key events so that Back dismisses it; finishDismiss removes the container, calls c() on
 * the hooker, marks the presenter dismissed and then calls onPopDismissed. Each presenter is
 * single-use: presentPopup has to run before finishDismiss, and any presentPopup call after
 * finishDismiss does nothing.
 */
package unnamed

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import com.taobao.android.abilitykit.ability.pop.presenter.BasePopPresenter
import com.taobao.android.abilitykit.ability.pop.presenter.IAKPopPresenter
import com.taobao.android.abilitykit.utils.KeyHooker

/**
 * 浮层Presenter
 *
 */
internal class KeyDismissPopPresenter<PARAMS : PopupConfig, CONTEXT : PageViewHolder> :
    BasePopPresenter<PARAMS, CONTEXT>() {
    var dismissed = false
    var keyHooker: KeyHooker? = null
    var container: View? = null

    override fun presentPopup(
        params: PARAMS,
        container: View,
        viewRoot: View?,
        viewAttachTo: View?,
        listener: IAKPopPresenter.IAkPopDismissListener
    ) {
        // Once finishDismiss() has run, this presenter never shows the popup again.
        if (dismissed) {
            return
        }
        // When the context is not an Activity, nothing is attached and no key hooker is created.
        val activity = getContext() as? Activity ?: return
        this.container = container
        activity.addContentView(
            this.container,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        keyHooker = KeyHooker(
            activity.window,
            object : KeyHooker.IKeyListener {
                override fun dispatchKeyEvent(e: KeyEvent): Boolean {
                    // Both the down and up events of Back are consumed, but only the up event
                    // dismisses, so one key press leads to one dismiss call.
                    if (e.keyCode == KeyEvent.KEYCODE_BACK) {
                        if (e.action == KeyEvent.ACTION_UP) {
                            dismiss(null, true)
                        }
                        return true
                    }
                    return false
                }
            }
        ).apply { b() }
    }

    override fun finishDismiss() {
        container?.run {
            (parent as? ViewGroup)?.removeView(this)
        }
        keyHooker?.c()
        // Set after cleanup so that any later presentPopup() call returns early instead of re-adding the
        // container.
        dismissed = true
        onPopDismissed()
    }
}
