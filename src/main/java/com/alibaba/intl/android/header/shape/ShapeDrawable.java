package com.alibaba.intl.android.header.shape;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

/**
 * A rectangle background with a state-aware fill and stroke; as a semicircle its corner radius follows
 * half of its height.
 */
public class ShapeDrawable extends GradientDrawable {

    private boolean mIsSemicircle;

    public void setSolidData(ColorStateList colorStateList) {
        setColor(colorStateList);
    }

    public void setStrokeData(int width, ColorStateList colorStateList, float dashWidth, float dashGap) {
        setStroke(width, colorStateList, dashWidth, dashGap);
    }

    public void setIsSemicircle(boolean isSemicircle) {
        mIsSemicircle = isSemicircle;
        if (isSemicircle) {
            setCornerRadius(getBounds().height() / 2f);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        if (mIsSemicircle) {
            setCornerRadius(bounds.height() / 2f);
        }
    }
}
