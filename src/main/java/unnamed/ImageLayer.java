/*
 * Draws one image layer of a Lottie animation: it picks a bitmap, then draws it scaled by screen
 * density with the parent's alpha and matrix and an optional color filter. The bitmap comes from
 * the first source that yields one. Sources are tried in this order: an IMAGE value callback, p.L
 * called with the string from q.m(), then the ImageAsset obtained in the constructor.
 * addValueCallback installs or clears the callback animations that resolveBitmap and the draw
 * method read. The paint and both rects are reused on every draw.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.layer.Layer;

public class ImageLayer extends BaseLayer {
    public final Paint paint = new AlphaPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public final Rect srcRect = new Rect();
    public final Rect dstRect = new Rect();
    @Nullable
    public final ImageAsset imageAsset;
    @Nullable
    public BaseKeyframeAnimation<ColorFilter, ColorFilter> colorFilterAnimation;
    @Nullable
    public BaseKeyframeAnimation<Bitmap, Bitmap> bitmapAnimation;

    public ImageLayer(LottieDrawable lottieDrawable, Layer layerModel) {
        super(lottieDrawable, layerModel);
        this.imageAsset = lottieDrawable.U(layerModel.m());
    }

    @Nullable
    public final Bitmap resolveBitmap() {
        final BaseKeyframeAnimation<Bitmap, Bitmap> currentBitmapAnimation = this.bitmapAnimation;
        // A callback that yields null falls through to the next source instead of hiding the
        // image.
        if (currentBitmapAnimation != null) {
            Bitmap bitmap = currentBitmapAnimation.h();
            if (bitmap != null) {
                return bitmap;
            }
        }
        String uri = q.m();
        Bitmap cacheBitmap = p.L(uri);
        if (cacheBitmap != null) {
            return cacheBitmap;
        } else {
            final ImageAsset asset = this.imageAsset;
            if (asset != null) {
                return asset.getBitmap();
            }
        }
        return null;
    }

    @Override
    public <T> void addValueCallback(T property, @Nullable LottieValueCallback<T> callback) {
        super.addValueCallback(property, callback);
        // A null callback for COLOR_FILTER or IMAGE removes that override; other properties are
        // left to the base class.
        if (property == LottieProperty.COLOR_FILTER) {
            if (callback == null) {
                colorFilterAnimation = null;
            } else {
                colorFilterAnimation = new CallbackKeyframeAnimation<ColorFilter, ColorFilter>((LottieValueCallback<ColorFilter>) callback);
            }
        } else if (property == LottieProperty.IMAGE) {
            if (callback == null) {
                bitmapAnimation = null;
            } else {
                bitmapAnimation = new CallbackKeyframeAnimation<>((LottieValueCallback<Bitmap>) callback);
            }
        }
    }

    @Override
    public void getBounds(RectF outBounds, Matrix parentMatrix, boolean applyParents) {
        super.getBounds(outBounds, parentMatrix, applyParents);
        if (imageAsset != null) {
            final float density = DensityUtils2.getDensity();
            // Bounds are replaced by the asset size in pixels, then mapped through o; for example,
            // 100 by 50 at density 2 gives 200 by 100.
            outBounds.set(0, 0, imageAsset.getWidth() * density, imageAsset.getHeight() * density);
            o.mapRect(outBounds);
        }
    }

    @Override
    public void m(@NonNull Canvas canvas, Matrix parentMatrix, int parentAlpha) {
        Bitmap bitmap = resolveBitmap();
        // Nothing is drawn if there is no bitmap, the bitmap is recycled, or there is no asset,
        // even when the bitmap came from another source.
        if (bitmap == null || bitmap.isRecycled() || imageAsset == null) {
            return;
        }
        final float density = DensityUtils2.getDensity();

        paint.setAlpha(parentAlpha);
        if (this.colorFilterAnimation != null) {
            paint.setColorFilter(this.colorFilterAnimation.h());
        } else {
            // The shared paint is reset when no filter is set, so a filter from an earlier frame
            // does not carry over.
            paint.setColorFilter(null);
        }

        // Save and restore keep parentMatrix from affecting later drawing on the same canvas.
        canvas.save();
        canvas.concat(parentMatrix);
        srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());

        // p.V() chooses whether the destination follows the asset's declared size or the bitmap's
        // own size. Either size is multiplied by density and truncated to int, and the whole
        // bitmap is stretched into that rect.
        if (p.V()) {
            dstRect.set(0, 0, (int) (imageAsset.getWidth() * density), (int) (imageAsset.getHeight() * density));
        } else {
            dstRect.set(0, 0, (int) (bitmap.getWidth() * density), (int) (bitmap.getHeight() * density));
        }
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        canvas.restore();
    }
}
