/*
 * An html image tag gets this drawable at once. Its package-visible bitmap field is filled in
 * later, and until then draw paints nothing. Alpha and colour filter go to the one Paint used for
 * drawing.
 */
package com.alibaba.intl.android.picture.html;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * The drawable an html image tag gets at once; draws its bitmap into its bounds once loaded.
 */
class UrlDrawable extends Drawable {

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    Bitmap bitmap;

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null) {
            // A null source rect takes the whole bitmap and scales it to the bounds, so the aspect
            // ratio changes if the bounds differ from it.
            canvas.drawBitmap(bitmap, null, getBounds(), mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // The drawable always reports itself as translucent, since nothing is drawn before the
        // bitmap arrives.
        return PixelFormat.TRANSLUCENT;
    }
}
