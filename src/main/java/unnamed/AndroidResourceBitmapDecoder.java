/*
 * Decodes bitmaps for Uris using the android.resource scheme in two steps. It first decodes a
 * Drawable with the wrapped drawable decoder, then converts that Drawable to a bitmap through
 * DrawableToBitmapConverter, passing along the shared bitmap pool and the requested size.
 */
package unnamed;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.drawable.ResourceDrawableDecoder;

/**
 * A {@link com.bumptech.glide.load.ResourceDecoder} for decoding {@link android.graphics.Bitmap}s from
 * integer resource ids represented by {@link android.net.Uri}s.
 *
 * @see ResourceDrawableDecoder
 */
public class AndroidResourceBitmapDecoder implements ResourceDecoder<Uri, Bitmap> {
  public final ResourceDrawableDecoder drawableDecoder;
  public final BitmapPool bitmapPool;

  public AndroidResourceBitmapDecoder(ResourceDrawableDecoder drawableDecoder, BitmapPool bitmapPool) {
    this.drawableDecoder = drawableDecoder;
    this.bitmapPool = bitmapPool;
  }

  @Override
  @Nullable
  public Resource<Bitmap> decode(@NonNull Uri source, int width, int height,
      @NonNull Options options) {
    // The width and height are the target size, and they are used for both the drawable decode and
    // the conversion.
    Resource<Drawable> drawableResource = drawableDecoder.decode(source, width, height, options);
    // A null drawable result is passed on as null rather than thrown, which marks the source as
    // not decodable here.
    if (drawableResource == null) {
      return null;
    }
    Drawable drawable = drawableResource.get();
    return DrawableToBitmapConverter.convert(bitmapPool, drawable, width, height);
  }

  @Override
  public boolean handles(@NonNull Uri source, @NonNull Options options) {
    return ContentResolver.SCHEME_ANDROID_RESOURCE.equals(source.getScheme());
  }
}
