/*
 * Crops a bitmap to a circle for Glide. It takes the largest centered square of the source and
 * paints it, through a shader, as an anti-aliased disc on a new square ARGB_8888 bitmap. All
 * instances are equal and write the same fixed ID into the disk cache key, so Glide caches them as
 * one transformation.
 */
package com.alibaba.intl.android.picture.glide.transformation;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import java.security.MessageDigest;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class CropCircleTransformation extends BitmapTransformation {

    private static final String ID = "com.alibaba.intl.android.picture.glide.transformation.CropCircleTransformation";
    /**
     * These bytes are all that updateDiskCacheKey adds, so changing ID changes the key and results
     * cached under the old key stop matching.
     */
    private static final byte[] ID_BYTES = ID.getBytes(Key.CHARSET);


    @Override
    public boolean equals(Object obj) {
        return obj instanceof CropCircleTransformation;
    }

    @Override
    public int hashCode() {
        // A constant hash keeps hashCode consistent with equals, which treats every instance as
        // equal.
        return 1591474212;
    }

    @Override
    public Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int size = Math.min(toTransform.getWidth(), toTransform.getHeight());

        // These are the offsets of the centered square. For a 300x200 source, size is 200, x is 50
        // and y is 0, so the shader is shifted 50 pixels left and source column 50 lands at result
        // column 0.
        int x = (toTransform.getWidth() - size) / 2;
        int y = (toTransform.getHeight() - size) / 2;

        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (x != 0 || y != 0) {
            Matrix matrix = new Matrix();
            matrix.setTranslate(-x, -y);
            shader.setLocalMatrix(matrix);
        }
        paint.setShader(shader);
        paint.setAntiAlias(true);

        // With radius size/2 centered at (r, r), the disc touches all four edges of the square
        // result, and only pixels inside it are painted.
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }
}
