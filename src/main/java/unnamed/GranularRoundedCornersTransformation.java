/*
 * A Glide bitmap transformation that rounds each of the four image corners with its own radius,
 * delegating the drawing to TransformationUtils.roundedCorners. equals, hashCode and
 * updateDiskCacheKey all depend on the same four radii. As a result, instances with equal radii
 * match in Glide's caches, while changing any radius gives a different key.
 */
package unnamed;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * 按四个角各自的半径对图片做圆角处理
 */
public final class GranularRoundedCornersTransformation extends BitmapTransformation {

    public static final String CLASS_ID = "com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners";
    /**
     * Encoded with Glide's key charset and fed first into the disk cache key, so the key differs
     * from other transformations that use the same radii.
     */
    public static final byte[] CLASS_ID_BYTES = "com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners".getBytes(Key.CHARSET);

    public final float topLeftRadius;
    public final float topRightRadius;
    public final float bottomRightRadius;
    public final float bottomLeftRadius;


    public GranularRoundedCornersTransformation(
            float topLeftRadius,
            float topRightRadius,
            float bottomRightRadius,
            float bottomLeftRadius) {
        this.topLeftRadius = topLeftRadius;
        this.topRightRadius = topRightRadius;
        this.bottomRightRadius = bottomRightRadius;
        this.bottomLeftRadius = bottomLeftRadius;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof GranularRoundedCornersTransformation) {
            GranularRoundedCornersTransformation other = (GranularRoundedCornersTransformation) o;
            // Uses exact float comparison: 0f and -0f count as equal, and an instance with a NaN
            // radius never equals anything, not even itself.
            return topLeftRadius == other.topLeftRadius
                    && topRightRadius == other.topRightRadius
                    && bottomRightRadius == other.bottomRightRadius
                    && bottomLeftRadius == other.bottomLeftRadius;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts from a fixed seed and folds in each radius in the same order equals compares
        // them, so equal instances hash alike.
        int hashCode = BitmapUtils.combineHash(-2013597734, BitmapUtils.hashFloat(topLeftRadius));
        hashCode = BitmapUtils.combineFloatHash(topRightRadius, hashCode);
        hashCode = BitmapUtils.combineFloatHash(bottomRightRadius, hashCode);
        hashCode = BitmapUtils.combineFloatHash(bottomLeftRadius, hashCode);
        return hashCode;
    }

    @Override
    public Bitmap transform(
            @NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // outWidth and outHeight are not used; the corners are applied to the bitmap at its
        // current size.
        return TransformationUtils.roundedCorners(
                pool, toTransform, topLeftRadius, topRightRadius, bottomRightRadius, bottomLeftRadius);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(CLASS_ID_BYTES);
        // Four 4-byte floats fill the 16-byte buffer exactly. They are written big-endian in the
        // order top-left, top-right, bottom-right, bottom-left.
        byte[] radiusData =
                ByteBuffer.allocate(16)
                        .putFloat(topLeftRadius)
                        .putFloat(topRightRadius)
                        .putFloat(bottomRightRadius)
                        .putFloat(bottomLeftRadius)
                        .array();
        messageDigest.update(radiusData);
    }
}
