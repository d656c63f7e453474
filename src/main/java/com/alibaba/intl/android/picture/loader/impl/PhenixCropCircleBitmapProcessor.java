/*
 * Adds a border to the Phenix circle crop: the superclass does the crop, then, when the thickness
 * is positive, a ring is stroked straight onto the cropped bitmap and that same bitmap is
 * returned.
 */
package com.alibaba.intl.android.picture.loader.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.taobao.phenix.compat.effects.CropCircleBitmapProcessor;

/**
 * Crops to a circle and draws a ring of the given thickness and colour along its edge.
 */
class PhenixCropCircleBitmapProcessor extends CropCircleBitmapProcessor {

    private final int mBorderThickness;
    private final int mBorderColor;

    PhenixCropCircleBitmapProcessor(int borderThickness, int borderColor) {
        mBorderThickness = borderThickness;
        mBorderColor = borderColor;
    }

    @Override
    public Bitmap process(String url, Bitmap source) {
        Bitmap circle = super.process(url, source);
        // A thickness of zero or below returns the plain crop.
        if (mBorderThickness > 0) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(mBorderThickness);
            paint.setColor(mBorderColor);
            float half = circle.getWidth() / 2f;
            // A stroke is centred on its path, so the radius of half minus half the thickness
            // keeps the whole ring inside the bitmap; for example, width 100 and thickness 4 give
            // radius 48, so the ring covers radii 46 to 50.
            new Canvas(circle).drawCircle(half, half, half - mBorderThickness / 2f, paint);
        }
        return circle;
    }
}
