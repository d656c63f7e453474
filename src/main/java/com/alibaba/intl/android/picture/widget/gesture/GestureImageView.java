package com.alibaba.intl.android.picture.widget.gesture;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that fits its image in the centre and zooms it with two fingers (1x to 4x).
 * It reports where the image is drawn: its centre, its scale and its scaled size.
 */
public class GestureImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final ScaleGestureDetector scaleDetector;
    private final Matrix drawMatrix = new Matrix();
    private float zoom = 1f;

    public GestureImageView(Context context) {
        this(context, null);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                applyMatrix();
                return true;
            }
        });
    }

    /** The scale the image is drawn at: the fit-centre scale times the zoom. */
    public float getScale() {
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || width <= 0 || height <= 0) {
            return zoom;
        }
        float fit = Math.min((float) width / drawable.getIntrinsicWidth(), (float) height / drawable.getIntrinsicHeight());
        return fit * zoom;
    }

    public float getScaledWidth() {
        Drawable drawable = getDrawable();
        return drawable == null ? 0f : drawable.getIntrinsicWidth() * getScale();
    }

    public float getScaledHeight() {
        Drawable drawable = getDrawable();
        return drawable == null ? 0f : drawable.getIntrinsicHeight() * getScale();
    }

    /** The x of the image's centre in this view. */
    public float getImageX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    /** The y of the image's centre in this view. */
    public float getImageY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        zoom = 1f;
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        return scaleDetector.isInProgress() || super.onTouchEvent(event);
    }

    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null || scaleDetector == null) {
            return;
        }
        float scale = getScale();
        drawMatrix.setScale(scale, scale);
        drawMatrix.postTranslate(getImageX() - getScaledWidth() / 2f, getImageY() - getScaledHeight() / 2f);
        setImageMatrix(drawMatrix);
    }
}
