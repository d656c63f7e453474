package com.galnetra.android.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.alibaba.intl.android.material.dialog.DialogAction;
import com.galnetra.android.app.R;

import unnamed.BaseDialog;

/**
 * The design-system confirm dialog: a title, a text, a confirm and a cancel button. A button
 * click is told to the listener as DialogInterface.BUTTON_POSITIVE / BUTTON_NEGATIVE; the dialog
 * then closes unless setAutoDismiss(false) was called, in which case the listener dismisses it.
 */
public class AccioDplDialog extends BaseDialog<AccioDplDialog> {

    public interface OnButtonClickListener {
        void onClick(int which);
    }

    private OnButtonClickListener mOnButtonClickListener;
    private DialogInterface.OnClickListener mOnPositive;

    public AccioDplDialog(Context context) {
        super(context);
        mBuilder.titleColorRes(R.color.accio_on_primary);
        mBuilder.contentColorRes(R.color.accio_on_secondary);
        mBuilder.negativeColorRes(R.color.accio_on_primary);
        mBuilder.positiveColorRes(R.color.accio_on_primary);
        mBuilder.backgroundColorRes(R.color.accio_surface_1);
        mBuilder.onAny((dialog, which) -> {
            if (which == DialogAction.POSITIVE && mOnPositive != null) {
                mOnPositive.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
            if (mOnButtonClickListener != null) {
                mOnButtonClickListener.onClick(which == DialogAction.POSITIVE
                        ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
            }
        });
    }

    public AccioDplDialog setTitleText(CharSequence title) {
        mBuilder.title(title);
        return this;
    }

    public AccioDplDialog setContentText(CharSequence content) {
        mBuilder.content(content);
        return this;
    }

    public AccioDplDialog setConfirmText(CharSequence text) {
        mBuilder.positiveText(text);
        return this;
    }

    public AccioDplDialog setCancelText(CharSequence text) {
        mBuilder.negativeText(text);
        return this;
    }

    public AccioDplDialog title(CharSequence title) {
        return setTitleText(title);
    }

    public AccioDplDialog message(CharSequence message) {
        return setContentText(message);
    }

    public AccioDplDialog content(CharSequence content) {
        return setContentText(content);
    }

    /** Called with the dialog when the confirm button is clicked. */
    public AccioDplDialog onPositive(DialogInterface.OnClickListener listener) {
        mOnPositive = listener;
        return this;
    }

    public AccioDplDialog positiveText(CharSequence text) {
        return setConfirmText(text);
    }

    public AccioDplDialog negativeText(CharSequence text) {
        return setCancelText(text);
    }

    /** Whether a button click closes the dialog by itself (the default). */
    public AccioDplDialog setAutoDismiss(boolean autoDismiss) {
        mBuilder.autoDismiss(autoDismiss);
        return this;
    }

    public AccioDplDialog setOnButtonClickListener(OnButtonClickListener listener) {
        mOnButtonClickListener = listener;
        return this;
    }
}
