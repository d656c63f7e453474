package com.alibaba.intl.android.toastcompat.dpltoast.config;

import android.view.View;

/**
 * One toast on screen.
 */
public interface IToast {

    void show();

    void cancel();

    void setText(CharSequence text);

    /** Milliseconds the toast stays visible. */
    void setDuration(int durationMillis);

    void setView(View view);

    void setGravity(int gravity, int xOffset, int yOffset);

    void setMargin(float horizontalMargin, float verticalMargin);
}
