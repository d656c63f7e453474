/*
 * Builds a row from code: a switch, a 16dp spinner, a "?" help label and a send label. The switch
 * cannot be clicked itself, so taps on it fall through to the row's own listener. While no call is
 * loading, that listener reports the opposite of the shown state. The caller then shows the real
 * state with setChecked and the spinner with setLoading. The help and send labels have their own
 * click listeners, so taps on them go to their callbacks and do not toggle.
 */
package com.alibaba.hermes.im.accioinquiry;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galnetra.android.app.R;

/**
 * The inquiry auto-follow switch above the chat input: the switch (reporting the state it is
 * moving to, and left unchanged until the caller sets it), a spinner while a call runs, a help
 * mark and a "send inquiry" action.
 */
public class AccioInquiryToggleView extends LinearLayout {

    public interface OnToggleClickListener {
        void onToggleClick(boolean newState);
    }

    public interface OnClickAction {
        void onClick();
    }

    private final SwitchCompat mSwitch;
    private final ProgressBar mLoading;
    private OnToggleClickListener mOnToggleClickListener;
    private OnClickAction mOnHelpClickListener;
    private OnClickAction mOnSendInquiryClickListener;

    public AccioInquiryToggleView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mSwitch = new SwitchCompat(context);
        mSwitch.setText(R.string.accio_inquiry_toggle_title);
        // Without this the switch would flip itself on a tap, before the caller knows whether the
        // change succeeded.
        mSwitch.setClickable(false);
        mSwitch.setFocusable(false);
        addView(mSwitch);
        mLoading = new ProgressBar(context);
        mLoading.setVisibility(View.GONE);
        addView(mLoading, new LayoutParams(dp(16), dp(16)));
        TextView help = new TextView(context);
        help.setText("?");
        help.setPadding(dp(8), 0, dp(8), 0);
        help.setOnClickListener(v -> {
            if (mOnHelpClickListener != null) {
                mOnHelpClickListener.onClick();
            }
        });
        addView(help);
        TextView send = new TextView(context);
        send.setText(R.string.accio_inquiry_send_inquiry);
        send.setOnClickListener(v -> {
            if (mOnSendInquiryClickListener != null) {
                mOnSendInquiryClickListener.onClick();
            }
        });
        addView(send);
        // Clears any listener and makes the switch non-clickable again, so it keeps passing taps
        // to the row.
        mSwitch.setOnClickListener(null);
        mSwitch.setClickable(false);
        setOnClickListener(v -> {
            // Taps are ignored while the spinner shows, so a second request can't start during
            // one. When the switch is on, the listener gets onToggleClick(false) and the switch
            // stays on until setChecked is called.
            if (mLoading.getVisibility() != View.VISIBLE && mOnToggleClickListener != null) {
                mOnToggleClickListener.onToggleClick(!mSwitch.isChecked());
            }
        });
    }

    public void setChecked(boolean checked) {
        setChecked(checked, true);
    }

    /** Sets the state; with animate false the switch jumps to it without its slide. */
    public void setChecked(boolean checked, boolean animate) {
        // Only the visual state changes here, so calling this does not invoke the toggle listener.
        mSwitch.setChecked(checked);
        if (!animate) {
            // Snaps the thumb and track drawables to the new state, skipping the slide animation.
            mSwitch.jumpDrawablesToCurrentState();
        }
    }

    public void setLoading(boolean loading) {
        // GONE rather than INVISIBLE, so the spinner's space collapses when no call runs.
        mLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void setOnToggleClickListener(OnToggleClickListener listener) {
        mOnToggleClickListener = listener;
    }

    public void setOnHelpClickListener(OnClickAction listener) {
        mOnHelpClickListener = listener;
    }

    public void setOnSendInquiryClickListener(OnClickAction listener) {
        mOnSendInquiryClickListener = listener;
    }

    private int dp(int value) {
        // Converts dp to pixels by rounding; for example, dp(16) at density 1.5 gives 24 and dp(8)
        // gives 12.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
