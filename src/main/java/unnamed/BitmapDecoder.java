/*
 * Lets Glide treat an already decoded Bitmap as a resource: handles accepts every source, and
 * decode wraps the bitmap unchanged in a BitmapResource, ignoring the requested width, height and
 * options.
 */
package unnamed;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

/**
 * A decoder for decoding {@link Bitmap}s that are just pass throughs.
 */
public final class BitmapDecoder implements ResourceDecoder<Bitmap, Bitmap> {

    @Override
    public boolean handles(@NonNull Bitmap source, @NonNull Options options) {
        return true;
    }

    @Override
    public Resource<Bitmap> decode(@NonNull Bitmap toDecode, int width, int height, @NonNull Options options) {
        return new BitmapResource(toDecode);
    }

    public static final class BitmapResource implements Resource<Bitmap> {

        @NonNull
        public final Bitmap bitmap;

        public BitmapResource(@NonNull Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        @NonNull
        public Bitmap get() {
            return bitmap;
        }

        @Override
        @NonNull
        public Class<Bitmap> getResourceClass() {
            return Bitmap.class;
        }

        @Override
        public int getSize() {
            // The byte size reported to Glide comes from BitmapUtils applied to the wrapped
            // bitmap.
            return BitmapUtils.getBitmapByteSize(bitmap);
        }

        @Override
        public void recycle() {
            // Do nothing.
        }
    }
}
