/*
 * Shows a math block either as a prerendered drawable or, when there is none, as its raw latex
 * text, switching the visibility of two views so that only one of them is shown.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galnetra.android.app.R

class MathViewHolder(itemView: View, pageTrackInfo: PageTrackInfo) : BindableViewHolder<MathBlockItem>(itemView, pageTrackInfo) {
    private val mathImage = itemView.findViewById<ImageView>(R.id.iv_math)!!
    private val fallbackText = itemView.findViewById<TextView>(R.id.tv_math_fallback)!!

    override fun onBind(model: MathBlockItem) {
        // Recycled holders keep the previous item's state, so each branch also resets the view it
        // hides.
        if (model.drawable == null) {
            showFallbackText(model.latex)
        } else {
            showImage(model.drawable!!)
        }
    }

    private fun showFallbackText(formula: String?) {
        // Clearing the drawable drops the previous item's image before the view is hidden.
        mathImage.setImageDrawable(null)
        mathImage.visibility = View.GONE

        fallbackText.text = formula
        fallbackText.visibility = View.VISIBLE
    }

    private fun showImage(drawable: Drawable) {
        fallbackText.visibility = View.GONE

        mathImage.visibility = View.VISIBLE
        mathImage.setImageDrawable(drawable)
    }
}
