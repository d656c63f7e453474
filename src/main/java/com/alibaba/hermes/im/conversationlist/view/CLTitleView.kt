package com.alibaba.hermes.im.conversationlist.view

import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.galnetra.android.app.R
import com.galnetra.android.dialog.AccioDplDialog
import com.alibaba.intl.android.header.utils.ScreenUtils

/**
 * des: conversation list layout
 */
class CLTitleView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val mBackButton: View
    private val mIvClearUnread: ImageView

    /**
     * A no-op default, so confirming before a listener is set does nothing.
     */
    private var mOnClearUnreadListener: () -> Unit = {}

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_cl_title, this)
        orientation = HORIZONTAL
        // 6dp at the start, 18dp at the end and 9dp top and bottom. The values are converted to
        // pixels once, when the view is created.
        val paddingStart = ScreenUtils.dp2px(6f)
        val paddingTop = ScreenUtils.dp2px(9f)
        val paddingEnd = ScreenUtils.dp2px(18f)
        val paddingBottom = ScreenUtils.dp2px(9f)
        setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom)
        gravity = Gravity.CENTER_VERTICAL
        mBackButton = findViewById(R.id.fl_back)
        mIvClearUnread = findViewById<ImageView>(R.id.iv_clear_unread).apply {
            // A tap only opens a confirmation dialog. Clearing runs from the dialog's positive
            // button.
            setOnClickListener { _ ->
                showClearUnreadConfirmDialog()
            }
        }
    }

    fun setOnBackClickListener(listener: () -> Unit) {
        // Each call replaces the previous back listener.
        mBackButton.setOnClickListener {
            listener()
        }
    }

    /**
     * The dialog reads this field when the button is clicked, so a listener set later still
     * applies.
     */
    fun setOnClearUnreadListener(listener: () -> Unit) {
        mOnClearUnreadListener = listener
    }

    fun showClearUnread(visible: Boolean) {
        // GONE instead of INVISIBLE, so the hidden icon takes no space in the row.
        mIvClearUnread.visibility = if (visible) View.VISIBLE else View.GONE
    }
    private fun showClearUnreadConfirmDialog() {
        val resources = resources

        AccioDplDialog(context).apply {
            this.setTitleText(resources.getString(R.string.cl_marked_all_as_read))
            this.setContentText(resources.getString(R.string.cl_marked_all_as_read_dialog_content))
            this.setConfirmText(resources.getString(R.string.cl_marked_all_as_read_confirm_yes))
            this.setCancelText(resources.getString(R.string.cl_marked_all_as_read_confirm_cancel))
            // Buttons no longer close the dialog themselves, so each branch has to dismiss it.
            this.setAutoDismiss(false)
            this.setOnButtonClickListener { which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        mOnClearUnreadListener()
                        dismiss()
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                        dismiss()

                    }
                }
            }
        }.show()
    }



}
