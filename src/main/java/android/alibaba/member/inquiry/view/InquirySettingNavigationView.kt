/*
 * A navigation bar view that inflates its layout into itself on construction, tints the back arrow
 * and exposes setters for the title and back click. Both setters use views assigned in initView,
 * so they work only after construction finishes. adjustHeight only registers a window-insets
 * listener, so the height changes when insets are next dispatched.
 */
package android.alibaba.member.inquiry.view

import android.content.Context
import android.graphics.PorterDuff
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.galnetra.android.app.R
import kotlin.jvm.JvmOverloads

class InquirySettingNavigationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    RelativeLayout(context, attrs, defStyleAttr) {

    private lateinit var tvTitle: TextView
    private lateinit var ivBack: ImageView

    init {
        initView()
    }

    private fun initView() {
        // Inflating with this as root attaches the layout to this view, so findViewById on the
        // result finds its children.
        val view = LayoutInflater.from(context).inflate(R.layout.accio_layout_inquiry_setting_navigation_view, this)

        ivBack = view.findViewById(R.id.ivBack)
        ivBack.run {
            val color = ContextCompat.getColor(context, R.color.accio_on_primary)
            // SRC_IN paints the icon in the on-primary colour while keeping the icon's alpha
            // shape.
            setColorFilter(color, PorterDuff.Mode.SRC_IN)
        }

        tvTitle = view.findViewById(R.id.tvTitle)
    }

    // On API 35+ the bar is padded below the system bars and grows by that inset.
    fun adjustHeight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.setPadding(0, systemBarsInsets.top, 0, 0)
                val navigationBarHeight = resources.getDimensionPixelSize(R.dimen.navigation_bar_height)
                val lp = view.layoutParams
                // For example, a 56px bar dimension and a 24px top inset give an 80px bar.
                lp.height = navigationBarHeight + systemBarsInsets.top
                // The insets are returned unconsumed, so child views still receive them.
                insets
            }
        }
    }

    fun setBackClickListener(listener: View.OnClickListener) {
        ivBack.setOnClickListener(listener)
    }

    fun setTitle(title: String?) {
        tvTitle.text = title
    }
}
