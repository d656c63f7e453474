package unnamed

import android.view.View
import android.view.WindowInsets

/**
 * Receives keyboard height changes from KeyboardHelper. By default the watched view's bottom
 * padding follows the keyboard height; subclasses adjust the padding or react to the end of a
 * change.
 */
open class KeyboardHeightListener {

    open fun onKeyboardHeightChanged(v: View?, insets: WindowInsets?, heightInPx: Int, orientation: Int) {
        if (v != null) {
            updateViewPaddingBottom(v, insets, heightInPx)
        }
    }

    open fun onKeyboardHeightChangedEnd(v: View, windowInsets: WindowInsets?, orientation: Int) {
    }

    open fun updateViewPaddingBottom(v: View, insets: WindowInsets?, paddingBottom: Int) {
        if (v.paddingBottom != paddingBottom) {
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, paddingBottom)
        }
    }
}
