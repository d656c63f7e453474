/*
 * Shows a snackbar for an activity, built from a custom icon-and-message layout. showSnackBar
 * inflates the layout, fills in the icon and text, then builds the snackbar, schedules its
 * dismissal and shows it. The three toast helpers only choose the success, info or warning icon.
 */
package unnamed

import android.app.Activity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.galnetra.android.app.R
import com.galnetra.android.snackbar.AccioDplSnackBar

object SnackBarHelper {

    fun showSnackBar(
        activity: Activity,
        message: String,
        @DrawableRes iconRes: Int,
        duration: Int = 3000
    ) {
        val inflater = LayoutInflater.from(activity)
        // Inflated with no parent, so the root's layout attributes are not applied here.
        val contentView = inflater.inflate(R.layout.layout_snackbar_content, null, false)
        val iconView = contentView.findViewById<ImageView>(R.id.iv_snackbar_icon)
        val tvMessage = contentView.findViewById<TextView>(R.id.tv_snackbar_message)

        iconView.setImageResource(iconRes)
        tvMessage.text = message

        val snackBar = AccioDplSnackBar(activity)
        snackBar.setContainerBackground(0)
        snackBar.build(activity, contentView, false)
        // The dismiss delay is posted before show and uses duration, 3000 by default.
        snackBar.postDismissSnackBar(duration)
        snackBar.show()
    }

    fun showSuccessToast(activity: Activity, message: String, duration: Int = 3000) {
        showSnackBar(activity, message, R.drawable.ic_toast_success, duration)
    }

    fun showInfoToast(activity: Activity, message: String, duration: Int = 3000) {
        showSnackBar(activity, message, R.drawable.ic_toast_info, duration)
    }

    fun showWarningToast(activity: Activity, message: String, duration: Int = 3000) {
        showSnackBar(activity, message, R.drawable.ic_toast_warning, duration)
    }

}
