package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.util.Util;

/** Turns a decoded Drawable into a pooled Bitmap resource; written from AndroidResourceBitmapDecoder's call. */
public final class DrawableToBitmapConverter {
    private DrawableToBitmapConverter() {
    }

    /**
     * A BitmapDrawable hands over its own bitmap; any other drawable is drawn onto a pooled bitmap
     * of the target size (the drawable's own size when the target is SIZE_ORIGINAL). Returns null
     * when no size can be worked out.
     */
    @Nullable
    public static Resource<Bitmap> convert(BitmapPool bitmapPool, Drawable drawable, int width, int height) {
        if (drawable instanceof BitmapDrawable) {
            // The drawable still owns its bitmap, so releasing the resource must neither pool nor recycle it.
            return BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(), new BitmapPoolAdapter() {
                @Override
                public void put(Bitmap bitmap) {
                }
            });
        }
        int targetWidth = width == com.bumptech.glide.request.target.Target.SIZE_ORIGINAL ? drawable.getIntrinsicWidth() : width;
        int targetHeight = height == com.bumptech.glide.request.target.Target.SIZE_ORIGINAL ? drawable.getIntrinsicHeight() : height;
        if (!Util.isValidDimensions(targetWidth, targetHeight)) {
            return null;
        }
        Bitmap bitmap = bitmapPool.get(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, targetWidth, targetHeight);
        drawable.draw(canvas);
        canvas.setBitmap(null);
        return BitmapResource.obtain(bitmap, bitmapPool);
    }
}
