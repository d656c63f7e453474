/*
 * Shows a pop as a full-screen PopupWindow and closes it again. presentPopup wraps the rendered
 * container in a FrameLayout, shows the window, and keeps it in popupWindow only after the show
 * succeeds. finishDismiss later closes that kept window. Closing the window runs onPopDismissed
 * from the base class, which unregisters the pop and notifies its listener.
 */
package com.taobao.android.abilitykit.ability.pop.presenter

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.PopupWindow
import unnamed.PageViewHolder
import unnamed.PopupConfig

class AKPopWindowPresenter<PARAMS : PopupConfig, CONTEXT : PageViewHolder> : BasePopPresenter<PARAMS, CONTEXT>() {

    companion object {
        const val TAG = "AKPopMgr";
    }

    /**
     * Stays null until a show succeeds, so finishDismiss does nothing before that or after a
     * failed show.
     */
    private var popupWindow: PopupWindow? = null

    override fun finishDismiss() {
        popupWindow?.apply {
            if (isShowing) {
                dismiss()
            } else {
                // When the window is not showing, the dismiss is posted to the main thread and
                // reads the field when it runs, not the window seen now.
                Handler(Looper.getMainLooper()).post { popupWindow?.dismiss() }
            }
        }
    }

    override fun presentPopup(
        params: PARAMS,
        container: View,
        viewRoot: View?,
        viewAttachTo: View?,
        listener: IAKPopPresenter.IAkPopDismissListener,
    ) {
        // Uses the context that the base class stored, so that context must be set before this
        // runs.
        val popupWindow = PopupWindow(getContext())

        val popConfig = params.popConfig
        popupWindow.run {
            isFocusable = true
            isOutsideTouchable = true
            setBackgroundDrawable(null);
            if (popConfig.shouldAdjustResize()) {
                softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            }
        }

        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        popupWindow.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        val contentParent = FrameLayout(getContext())
        contentParent.addView(container, layoutParams)
        popupWindow.contentView = contentParent

        // Every way the window closes, including an outside touch, goes through onPopDismissed.
        popupWindow.setOnDismissListener {
            onPopDismissed()
        }

        try {
            if (viewAttachTo != null) {
                popupWindow.showAsDropDown(viewAttachTo)
            } else {
                // Without an anchor, the window is placed at the top-left of the Activity's decor
                // view, or of viewRoot when the context is not an Activity.
                val activity = getContext() as? Activity
                val window = activity?.window
                val decor:View? = window?.decorView ?: viewRoot
                popupWindow.showAtLocation(decor, Gravity.NO_GRAVITY, 0, 0)
            }
        } catch (t: Exception) {
            this.popupWindow = null;
            dismiss(null, false);
            // The window never showed, so its dismiss listener will not run; finish here instead.
            onPopDismissed()
            return
        }
        this.popupWindow = popupWindow;

    }
}
