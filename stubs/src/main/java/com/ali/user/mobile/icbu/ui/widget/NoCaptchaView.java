// Stand-in for the login SDK's NoCaptchaView, the slider check ("slide to verify"). There is no
// captcha service here: the check is the slide itself. Sliding to the end passes (a new token,
// signature and session id for the attempt); letting go before the end fails the attempt (code
// FAILED_NOT_COMPLETE with the count of failed attempts) and the thumb goes back.
package com.ali.user.mobile.icbu.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.UUID;

public class NoCaptchaView extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    public static final int FAILED_NOT_COMPLETE = 1;

    public interface OnVerifyListener {
        void onVerifyStart();

        void onVerifyFailed(int failedCode, int failedCount);

        void onVerifyRetry();

        void onVerifySuccess(String token, String sig, String sessionId);
    }

    private OnVerifyListener listener;
    private int failedCount;

    public NoCaptchaView(Context context) {
        this(context, null);
    }

    public NoCaptchaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(100);
        setOnSeekBarChangeListener(this);
    }

    public void setOnVerifyListener(OnVerifyListener listener) {
        this.listener = listener;
    }

    /** Puts the thumb back for a new attempt. */
    public void initVerify() {
        setProgress(0);
        setEnabled(true);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onVerifyStart();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (getProgress() >= getMax()) {
            setEnabled(false);
            if (listener != null) {
                listener.onVerifySuccess(UUID.randomUUID().toString(), UUID.randomUUID().toString(), UUID.randomUUID().toString());
            }
        } else {
            failedCount++;
            setProgress(0);
            if (listener != null) {
                listener.onVerifyFailed(FAILED_NOT_COMPLETE, failedCount);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }
}
