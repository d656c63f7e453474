package unnamed

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R

/**
 * Small shared helpers for swapping a button's icon ↔ inline progress spinner:
 * disable clicks, hide the icon, show the bar.
 */
internal object LoadingViewHelper {

    /**
     * Swap [iconView] out for [indicator] while [isLoading] is true.
     * Disables [clickTarget] while loading.
     */
    fun setLoading(
        isLoading: Boolean,
        clickTarget: View,
        iconView: View,
        indicator: ProgressBar,
    ) {
        // Both flags are cleared so taps are ignored until loading ends.
        clickTarget.isEnabled = !isLoading
        clickTarget.isClickable = !isLoading
        // INVISIBLE keeps the icon's space so the button keeps its size; GONE makes the idle
        // spinner take no room.
        iconView.visibility = if (isLoading) View.INVISIBLE else View.VISIBLE
        indicator.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * Small inline indeterminate ProgressBar, initially hidden.
     */
    fun createSpinner(context: Context, sizePx: Int): ProgressBar =
        ProgressBar(context).apply {
            minimumWidth = sizePx
            minimumHeight = sizePx
            // Starts hidden; setLoading reveals it.
            visibility = View.GONE
            indeterminateTintList = ContextCompat.getColorStateList(
                context,
                R.color.accio_on_secondary,
            )
        }
}
