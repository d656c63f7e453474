/*
 * Shows a centered, full-width dialog built from an AccioInquiryInfoDialogConfig. onCreate sets
 * the layout and window attributes and then calls initViews. initViews fills the title, the
 * optional subtitle, one inflated row per config item, an optional extension layout and the
 * free-limit tip. The companion show creates the dialog and shows it in one call. Each call to
 * dismiss, including the one from the close icon, runs the config's onDismiss hook after the
 * dialog is dismissed.
 */
package com.galnetra.android.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.galnetra.android.app.R
import com.galnetra.android.input.config.AccioInquirySwitch
import com.galnetra.android.inquiry.FreeLimitView
import kotlin.jvm.JvmStatic
import unnamed.AccioInquiryInfoDialogConfig

class AccioInquiryInfoDialog(
    context: Context,
    private val config: AccioInquiryInfoDialogConfig
) : Dialog(context, R.style.Theme_AppCompat_Dialog) {

    companion object {
        @JvmStatic
        fun show(context: Context, config: AccioInquiryInfoDialogConfig): AccioInquiryInfoDialog {
            val dialog = AccioInquiryInfoDialog(context, config)
            dialog.show()
            return dialog
        }
    }

    /**
     * Must run after setContentView, because each findViewById here searches the content layout,
     * and the non-null views would not be found before it is set.
     */
    private fun initViews() {
        val title = findViewById<TextView>(R.id.tv_dialog_title)
        val subtitle = findViewById<TextView>(R.id.tv_dialog_subtitle)
        val container = findViewById<LinearLayout>(R.id.ll_dialog_items)
        val extensionContainer = findViewById<FrameLayout>(R.id.fl_dialog_extension)
        val close = findViewById<View>(R.id.iv_dialog_close)
        val freeLimitTip = findViewById<FreeLimitView>(R.id.free_limit_tip_dialog)

        title.text = config.title
        initFreeLimitTip(freeLimitTip)

        if (config.subtitle != null) {
            subtitle.text = config.subtitle
            subtitle.visibility = View.VISIBLE
        } else {
            subtitle.visibility = View.GONE
        }

        // Each row is inflated with container only as the source of its layout params, with
        // attachToRoot false, and is then added with fresh params. Only rows after the first get a
        // top margin. With three items, the first sits flush and the second and third each get one
        // s4 gap above.
        for ((index, item) in config.items.withIndex()) {
            val itemView = LayoutInflater.from(context).inflate(R.layout.dialog_accio_inquiry_info_item, container, false)
            val itemTitle = itemView.findViewById<TextView>(R.id.tv_item_title)
            val itemDescription = itemView.findViewById<TextView>(R.id.tv_item_description)

            itemTitle.text = item.title

            if (item.description != null) {
                itemDescription.text = item.description
                itemDescription.visibility = View.VISIBLE
            } else {
                itemDescription.visibility = View.GONE
            }

            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )

            if (index > 0) {
                layoutParams.topMargin = context.resources.getDimensionPixelOffset(R.dimen.dimen_standard_s4)
            }

            container.addView(itemView, layoutParams)
        }

        // The binder is invoked only after the extension view is attached, and it receives the
        // inflated root. A binder without a layout resource is never called.
        if (config.bottomExtensionLayoutRes != null) {
            val extensionView = LayoutInflater.from(context).inflate(
                config.bottomExtensionLayoutRes!!,
                extensionContainer,
                false
            )
            extensionContainer.addView(extensionView)
            extensionContainer.visibility = View.VISIBLE
            config.bottomExtensionBinder?.invoke(extensionView)
        } else {
            extensionContainer.visibility = View.GONE
        }

        close.setOnClickListener { dismiss() }
    }

    private fun initFreeLimitTip(freeLimitTip: FreeLimitView) {
        // The tip's visibility follows the global switch and does not depend on the config.
        if (AccioInquirySwitch.getInstance().isShowFreeLimitEnabled) {
            freeLimitTip.setVisibility(View.VISIBLE)
            freeLimitTip.setTipText(R.string.accio_ai_auto_reply_free_lt)
            freeLimitTip.setVerticalPadding(2f)
        } else {
            freeLimitTip.setVisibility(View.GONE)
        }
    }

    /**
     * super.dismiss runs first, then the hook. Because the hook runs on every call, dismissing
     * twice runs it twice.
     */
    override fun dismiss() {
        super.dismiss()
        config.onDismiss?.invoke()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_accio_inquiry_info)

        val window = window
        // The transparent background replaces the theme's window background, so only the inflated
        // layout draws. MATCH_PARENT width makes the dialog span the screen.
        if (window != null) {
            window.setGravity(Gravity.CENTER)
            val layoutParams = window.attributes
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = layoutParams
            window.setBackgroundDrawableResource(android.R.color.transparent)
        }

        initViews()
    }
}
