/*
 * Adapts Glide's bitmap pool, and optionally an array pool, to the GIF decoder's provider
 * callbacks so that frame bitmaps and scratch buffers can be reused. Bitmaps always go through the
 * bitmap pool. Byte and int arrays are pooled only when an array pool was supplied; otherwise they
 * are freshly allocated and simply dropped on release.
 */
package unnamed;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

/**
 * The Glide wrapper of the Glide-specific {@link com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool} interface to GifDecoder.
 */
public final class BitmapPoolProvider implements GifDecoder.BitmapProvider {
  public final BitmapPool bitmapPool;
  @Nullable
  public final ArrayPool arrayPool;

  public BitmapPoolProvider(BitmapPool bitmapPool) {
    this(bitmapPool, null /*arrayPool*/);
  }

  public BitmapPoolProvider(BitmapPool bitmapPool, @Nullable ArrayPool arrayPool) {
    this.bitmapPool = bitmapPool;
    this.arrayPool = arrayPool;
  }

  @NonNull
  @Override
  public Bitmap obtain(int width, int height, @NonNull Bitmap.Config config) {
    // getDirty may hand back a bitmap that still holds old pixel content, so the decoder has to
    // overwrite every pixel it uses.
    return bitmapPool.getDirty(width, height, config);
  }

  @Override
  public void release(@NonNull Bitmap bitmap) {
    bitmapPool.put(bitmap);
  }

  @NonNull
  @Override
  public byte[] obtainByteArray(int size) {
    // Without an array pool each call allocates a new array, and the matching release is a no-op
    // that leaves the array to the garbage collector.
    if (arrayPool == null) {
      return new byte[size];
    } else {
      return arrayPool.get(size, byte[].class);
    }
  }

  @Override
  public void release(@NonNull byte[] bytes) {
    if (arrayPool == null) {
      return;
    } else {
      arrayPool.put(bytes);
    }
  }

  @NonNull
  @Override
  public int[] obtainIntArray(int size) {
    if (arrayPool == null) {
      return new int[size];
    } else {
      return arrayPool.get(size, int[].class);
    }
  }

  @Override
  public void release(@NonNull int[] bytes) {
    if (arrayPool == null) {
      return;
    } else {
      arrayPool.put(bytes);
    }
  }
}
