/*
 * Glide model loader that serves MediaStore video URIs as InputStreams through a video thumbnail
 * fetcher. It accepts only requests that are thumbnail-sized and whose options carry a target
 * frame of -1. Any other request gets null, which leaves it to other loaders. The nested factory
 * builds a new loader on each build call from its stored Context.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;
import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.resource.bitmap.VideoDecoder;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

public class MediaStoreVideoLoader implements ModelLoader<Uri, InputStream> {

  public final Context appContext;

  public MediaStoreVideoLoader(Context context) {
    // Keeps the application context so the loader does not hold a shorter-lived context such as an
    // Activity.
    appContext = context.getApplicationContext();
  }

  @Override
  @Nullable
  public LoadData<InputStream> buildLoadData(
      @NonNull Uri uri,
      int width,
      int height,
      @NonNull Options options) {
    if (!MediaStoreUtil.isThumbnailSize(width, height)
        || !hasDefaultFrameTime(options)) {
      return null;
    }
    // The URI alone is the cache key, so options do not change caching.
    return new LoadData<>(new ObjectKey(uri), ThumbFetcher.buildVideoFetcher(appContext, uri));
  }

  @Override
  public boolean handles(@NonNull Uri uri) {
    return MediaStoreUtil.isMediaStoreVideoUri(uri);
  }

  public final boolean hasDefaultFrameTime(Options options) {
    Long frameTimeMicros = options.get(VideoDecoder.TARGET_FRAME);
    // A missing TARGET_FRAME gives false, and only the exact value -1 counts.
    return frameTimeMicros != null && frameTimeMicros == -1;
  }

  public static class MediaStoreVideoLoaderFactory implements ModelLoaderFactory<Uri, InputStream> {

    public final Context context;

    public MediaStoreVideoLoaderFactory(Context context) {
      this.context = context;
    }

    @NonNull
    @Override
    public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
      return new MediaStoreVideoLoader(context);
    }

    @Override
    public void teardown() {
      // Do nothing.
    }
  }
}
