package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;

/**
 * Turns a bitmap resource into a drawable resource for the given Resources; the drawable is made
 * when first asked for. A null resource gives null.
 */
public class BitmapDrawableTransformer {

    public static Resource<BitmapDrawable> transform(Resources resources, Resource<Bitmap> bitmapResource) {
        return LazyBitmapDrawableResource.obtain(resources, bitmapResource);
    }
}
