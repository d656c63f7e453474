/*
 * A Glide transcoder that turns a decoded Bitmap resource into a BitmapDrawable resource tied to
 * one Resources instance. Every constructor ends up storing that Resources, and transcode passes
 * it, with the bitmap resource, to LazyBitmapDrawableResource.obtain.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.bumptech.glide.util.Preconditions;

public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {
    public final Resources resources;

    public BitmapDrawableTranscoder(@NonNull Context context) {
        this(context.getResources());
    }

    /**
     * The BitmapPool argument is ignored; this constructor only forwards to the Resources
     * constructor.
     */
    @Deprecated
    public BitmapDrawableTranscoder(
            @NonNull Resources resources, BitmapPool unused) {
        this(resources);
    }

    public BitmapDrawableTranscoder(@NonNull Resources resources) {
        // checkNotNull throws NullPointerException at once on null, so a missing Resources fails
        // at construction rather than later during transcode.
        this.resources = Preconditions.checkNotNull(resources);
    }

    /**
     * Options are not read; the wrapping is left to LazyBitmapDrawableResource with the stored
     * Resources.
     */
    @Nullable
    @Override
    public Resource<BitmapDrawable> transcode(
            @NonNull Resource<Bitmap> toTranscode, @NonNull Options options) {
        return LazyBitmapDrawableResource.obtain(resources, toTranscode);
    }
}
