/*
 * Wraps AlertDialog with chained setters. Both buttons share buttonListener, which passes the
 * clicked button constant to whichever OnDialogClickListener was installed last.
 * setOnDialogClickListener and setOnConfirmClickListener overwrite the same field, so the later
 * call wins.
 */
package android.alibaba.support.base.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * A message with a confirm button and an optional cancel button (none while its text is null).
 * The listener gets DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
 */
public class ConfirmDialog extends AlertDialog {

    public interface OnDialogClickListener {
        void onDialogClick(int which);
    }

    private OnDialogClickListener onDialogClickListener;

    /**
     * Reads the field at click time, so a listener set after the buttons still receives clicks.
     */
    private final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (onDialogClickListener != null) {
                onDialogClickListener.onDialogClick(which);
            }
        }
    };

    public ConfirmDialog(Context context) {
        super(context);
    }

    public ConfirmDialog setTitleText(CharSequence title) {
        setTitle(title);
        return this;
    }

    public ConfirmDialog setContentText(CharSequence content) {
        setMessage(content);
        return this;
    }

    /**
     * Has the same effect as setContentText; both set the AlertDialog message.
     */
    public ConfirmDialog setMessageText(CharSequence message) {
        setMessage(message);
        return this;
    }

    public ConfirmDialog setConfirmText(CharSequence text) {
        setButton(BUTTON_POSITIVE, text, buttonListener);
        return this;
    }

    public ConfirmDialog setCancelText(CharSequence text) {
        // A null text adds no cancel button, which leaves only the confirm button.
        if (text != null) {
            setButton(BUTTON_NEGATIVE, text, buttonListener);
        }
        return this;
    }

    public ConfirmDialog setOnDialogClickListener(OnDialogClickListener listener) {
        this.onDialogClickListener = listener;
        return this;
    }

    /**
     * Hears the confirm button only.
     */
    public ConfirmDialog setOnConfirmClickListener(final OnDialogClickListener listener) {
        // Wraps the listener so that BUTTON_NEGATIVE clicks are dropped; a null listener clears
        // any earlier one.
        this.onDialogClickListener = listener == null ? null : new OnDialogClickListener() {
            @Override
            public void onDialogClick(int which) {
                if (which == BUTTON_POSITIVE) {
                    listener.onDialogClick(which);
                }
            }
        };
        return this;
    }
}
