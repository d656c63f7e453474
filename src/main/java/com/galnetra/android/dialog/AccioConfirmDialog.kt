/*
 * Wraps the builder inherited from BaseDialog in a chainable confirm dialog. Each setter writes to
 * mBuilder and returns this, so calls can be chained. The init block gives the title, content,
 * buttons and background their colour resources before any setter runs. show installs a button
 * handler just before the dialog appears, and it reports each click to OnDialogClickListener as
 * one of two integer codes. The handler reads the listener field when a button is pressed, so
 * whichever listener is set at that moment gets the click.
 */
package com.galnetra.android.dialog

import android.content.Context
import android.text.TextUtils
import android.view.View
import com.galnetra.android.app.R
import com.alibaba.intl.android.material.dialog.DialogAction
import com.alibaba.intl.android.material.dialog.MaterialDialog
import unnamed.BaseDialog

class AccioConfirmDialog(context: Context) : BaseDialog<AccioConfirmDialog>(context) {
    private var listener: OnDialogClickListener? = null

    fun clearContent(): AccioConfirmDialog {
        mBuilder.content("")
        return this
    }

    fun setNegativeText(negativeText: String?): AccioConfirmDialog {
        // A null or empty text is passed to the builder as an empty string rather than skipped, so
        // any label set earlier is replaced. The !! below is reached only after isEmpty has ruled
        // out null.
        if (TextUtils.isEmpty(negativeText)) {
            mBuilder.negativeText("")
        } else {
            mBuilder.negativeText(negativeText!!)
        }

        return this
    }

    fun setPositiveText(positiveText: String?): AccioConfirmDialog {
        if (TextUtils.isEmpty(positiveText)) {
            mBuilder.positiveText("")
        } else {
            mBuilder.positiveText(positiveText!!)
        }

        return this
    }

    fun setPositiveColorRes(positiveColorRes: Int): AccioConfirmDialog {
        mBuilder.positiveColorRes(positiveColorRes)
        return this
    }

    fun setCustomView(customContent: View): AccioConfirmDialog {
        mBuilder.customView(customContent, false)
        return this
    }

    fun setDialogTitle(dialogTitle: String?): AccioConfirmDialog {
        // Unlike the button setters, a null or empty title leaves any earlier title in place.
        if (dialogTitle != null && !dialogTitle.isEmpty()) {
            mBuilder.title(dialogTitle)
        }

        return this
    }

    fun setOnDialogClickListener(listener: OnDialogClickListener?): AccioConfirmDialog {
        this.listener = listener
        return this
    }

    fun setContent(content: CharSequence): AccioConfirmDialog {
        mBuilder.content(content)
        return this
    }

    override fun show() {
        // Neutral and any other action are reported as the negative button
        mBuilder.onAny { _: MaterialDialog, which: DialogAction ->
            when (which) {
                DialogAction.POSITIVE -> if (listener != null) {
                    listener!!.onDialogClick(BUTTON_POSITIVE)
                }

                DialogAction.NEUTRAL, DialogAction.NEGATIVE -> if (listener != null) {
                    listener!!.onDialogClick(BUTTON_NEGATIVE)
                }

                else -> if (listener != null) {
                    listener!!.onDialogClick(BUTTON_NEGATIVE)
                }
            }
        }
        super.show()
    }

    interface OnDialogClickListener {
        fun onDialogClick(button: Int)
    }

    companion object {
        /**
         * These values equal DialogInterface.BUTTON_POSITIVE (-1) and BUTTON_NEGATIVE (-2).
         */
        const val BUTTON_POSITIVE: Int = -1
        const val BUTTON_NEGATIVE: Int = -2
    }

    /**
     * This runs after the superclass constructor, so mBuilder is available, and it sets the
     * colours before any chained setter can be called.
     */
    init {
        mBuilder.titleColorRes(R.color.accio_on_primary)
        mBuilder.contentColorRes(R.color.accio_on_secondary)
        mBuilder.negativeColorRes(R.color.accio_on_primary)
        mBuilder.positiveColorRes(R.color.accio_on_primary)
        mBuilder.backgroundColorRes(R.color.accio_surface_1)
    }
}
