/*
 * Decodes data into a Glide BitmapDrawable resource by delegating the decode itself to a wrapped
 * Bitmap decoder and then wrapping the resulting Bitmap resource together with the Resources.
 * Every constructor ends in the two-argument Resources constructor, which null-checks and stores
 * both collaborators. decode and handles both forward to the same wrapped decoder, so this class
 * accepts exactly the sources that decoder accepts.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;
import com.bumptech.glide.util.Preconditions;

import java.io.IOException;

/**
 * A {@link ResourceDecoder} that decodes {@link Bitmap}s using a wrapped decoder,
 * then obtains {@link BitmapDrawable}s using the decoded {@link Bitmap}s and the given {@link
 * Resources}.
 *
 */
public class BitmapDrawableDecoder<DataType> implements ResourceDecoder<DataType, BitmapDrawable> {
    public final ResourceDecoder<DataType, Bitmap> bitmapDecoder;
    public final Resources resources;

    public BitmapDrawableDecoder(Context context, ResourceDecoder<DataType, Bitmap> bitmapDecoder) {
        this(context.getResources(), bitmapDecoder);
    }

    /**
     * @deprecated Provide Resources instead of a BitmapPool. Use {@link
     *     #BitmapDrawableDecoder(Resources, ResourceDecoder)}.
     */
    @Deprecated
    public BitmapDrawableDecoder(
            Resources resources, BitmapPool bitmapPool, ResourceDecoder<DataType, Bitmap> bitmapDecoder) {
        // The BitmapPool argument is neither stored nor used.
        this(resources, bitmapDecoder);
    }

    public BitmapDrawableDecoder(
            @NonNull Resources resources, @NonNull ResourceDecoder<DataType, Bitmap> bitmapDecoder) {
        // Nulls are rejected here, so decode and handles never need to check these fields.
        this.resources = Preconditions.checkNotNull(resources);
        this.bitmapDecoder = Preconditions.checkNotNull(bitmapDecoder);
    }

    @Override
    public Resource<BitmapDrawable> decode(
            @NonNull DataType source, int width, int height, @NonNull Options options)
            throws IOException {
        Resource<Bitmap> bitmapResource = bitmapDecoder.decode(source, width, height, options);
        // The returned resource pairs the decoded bitmap resource with these Resources, so the
        // drawable carries their density information.
        return LazyBitmapDrawableResource.obtain(resources, bitmapResource);
    }

    @Override
    public boolean handles(@NonNull DataType source, @NonNull Options options) throws IOException {
        return bitmapDecoder.handles(source, options);
    }
}
