/*
 * Rounds corners by wrapping a bitmap in a RoundedBitmapDrawable. The drawable form turns any
 * drawable into a bitmap first and then takes the bitmap path; both forms clear the image on null.
 */
package com.alibaba.intl.android.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

/**
 * An image view showing its image with rounded corners; a radius past half the shorter side gives
 * fully rounded ends.
 */
public class RoundImageView extends AppCompatImageView {

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRoundImage(Drawable drawable, int radius) {
        if (drawable == null) {
            setImageDrawable(null);
            return;
        }
        if (drawable instanceof BitmapDrawable) {
            // A bitmap drawable's own bitmap is reused, not drawn again.
            setRoundImage(((BitmapDrawable) drawable).getBitmap(), radius);
            return;
        }
        // Drawables such as plain colours report -1 as their intrinsic size, and createBitmap
        // rejects sizes below 1, so these become 1x1 bitmaps.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        setRoundImage(bitmap, radius);
    }

    public void setRoundImage(Bitmap bitmap, int radius) {
        if (bitmap == null) {
            setImageDrawable(null);
            return;
        }
        RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        // The radius is in bitmap pixels; a 200x100 bitmap asked for radius 80 gets 50.
        rounded.setCornerRadius(Math.min(radius, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f));
        setImageDrawable(rounded);
    }
}
