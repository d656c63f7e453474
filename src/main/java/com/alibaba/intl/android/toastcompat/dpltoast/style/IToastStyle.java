package com.alibaba.intl.android.toastcompat.dpltoast.style;

import android.content.Context;
import android.view.View;

/**
 * The look of a toast: its view and where it sits on screen.
 */
public interface IToastStyle<V extends View> {

    V createView(Context context);

    int getGravity();

    void setGravity(int gravity);

    int getXOffset();

    void setXOffset(int xOffset);

    int getYOffset();

    void setYOffset(int yOffset);

    float getHorizontalMargin();

    float getVerticalMargin();
}
